/*
 * Drives a list screen's state views from three variables. loading toggles the list, the empty
 * text and the progress bar; hasError toggles the error text and the retry button; retryListener
 * is attached to the retry button through a reusable wrapper. The setters set bits 0x1, 0x2 and
 * 0x4, invalidateAll sets 0x8, and each group of views is updated only when its variable's bit or
 * the full bit is present. executeBindings takes and clears the bits under the lock before
 * applying anything.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ProgressListBindingImpl extends ProgressListBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  private static final SparseIntArray sViewsWithIds = null;
  // views
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
  // listeners
  private OnClickListenerImpl retryListenerOBJ;

  public ProgressListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private ProgressListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (android.widget.TextView) bindings[4]
        , (androidx.recyclerview.widget.RecyclerView) bindings[3]
        , (android.widget.Button) bindings[5]
        , (android.widget.TextView) bindings[2]
        , (android.widget.ProgressBar) bindings[1]
        );
    // Every child view carries a bound expression, so each binding tag is cleared.
    this.errorText.setTag(null);
    this.chatChannelList.setTag(null);
    this.retryButton.setTag(null);
    this.emptyText.setTag(null);
    this.progress.setTag(null);
    this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    // Field initializers run before this constructor body, so the all-ones starting value of
    // mDirtyFlags is replaced here by the single full bit 0x8.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x8L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // 5, 16 and 33 are the BR ids the setters pass to notifyPropertyChanged.
    boolean variableSet = true;
    if (5 == variableId) {
      setRetryListener((View.OnClickListener) variable);
    }
    else if (16 == variableId) {
      // The cast to Boolean unboxes for the primitive setter, so a null value throws
      // NullPointerException.
      setLoading((Boolean) variable);
    }
    else if (33 == variableId) {
      setHasError((Boolean) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setRetryListener(@Nullable View.OnClickListener RetryListener) {
    this.retryListener = RetryListener;
    synchronized(this) {
      // Bit 0x1 is covered by the 0x9 masks that rebuild and attach the click wrapper.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(5);
    super.requestRebind();
  }
  @Override
  public void setLoading(boolean loading) {
    this.loading = loading;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(16);
    super.requestRebind();
  }
  @Override
  public void setHasError(boolean hasError) {
    this.hasError = hasError;
    synchronized(this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(33);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    android.view.View.OnClickListener retryListener = this.retryListener;
    com.prilavik.one.databinding.ProgressListBindingImpl.OnClickListenerImpl retryListenerAndroidViewViewOnClickListener = null;
    boolean loading = this.loading;
    boolean hasError = this.hasError;
    boolean VISILBE = false;

    // Example: setLoading(false) sets 0x2, and 0x2 & 0x9 is 0, so the wrapper is not touched and
    // the button keeps its listener.
    if ((dirtyFlags & 0x9L) != 0) {

        // When retryListener is null, the local wrapper stays null and the button's listener is
        // cleared below.
        if (retryListener != null) {
            // read retryListener::onClick
            retryListenerAndroidViewViewOnClickListener = ((retryListenerOBJ == null) ? (retryListenerOBJ = new OnClickListenerImpl()) : retryListenerOBJ).setListener(retryListener);
        }
    }
    // Example: with loading false and bit 0x2 set, VISILBE becomes true, so the list receives true
    // while emptyText and progress receive false.
    if ((dirtyFlags & 0xaL) != 0) {

        if (!loading) {
            VISILBE = true;
        }
    }

    if ((dirtyFlags & 0xaL) != 0) {
        com.prilavik.one.chat.view.adapters.ViewVisibility.setVisibility(this.chatChannelList, VISILBE);
        com.prilavik.one.chat.view.adapters.ViewVisibility.setVisibility(this.emptyText, loading);
        com.prilavik.one.chat.view.adapters.ViewVisibility.setVisibility(this.progress, loading);
    }
    // 0xc is the hasError bit 0x4 plus the full bit 0x8.
    if ((dirtyFlags & 0xcL) != 0) {
        com.prilavik.one.chat.view.adapters.ViewVisibility.setVisibility(this.errorText, hasError);
        com.prilavik.one.chat.view.adapters.ViewVisibility.setVisibility(this.retryButton, hasError);
    }
    if ((dirtyFlags & 0x9L) != 0) {
        // Passing null here removes any listener from the button.
        this.retryButton.setOnClickListener(retryListenerAndroidViewViewOnClickListener);
    }
  }
    /**
     * This indirection lets one View.OnClickListener object stay on the button while the delegate
     * behind it changes.
     */
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private android.view.View.OnClickListener value;
        public OnClickListenerImpl setListener(android.view.View.OnClickListener value) {
            this.value = value;
            // Returning null for a null delegate lets executeBindings clear the button's listener
            // instead of installing a wrapper with nothing to call.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Whenever this wrapper is installed, value is non-null, because setListener returns
            // null for a null delegate.
            this.value.onClick(arg0);
        }
    }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
        flag 0 (0x1L): retryListener
        flag 1 (0x2L): loading
        flag 2 (0x4L): hasError
        flag 3 (0x8L): null
    flag mapping end*/
}
