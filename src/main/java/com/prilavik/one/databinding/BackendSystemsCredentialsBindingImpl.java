/*
 * Concrete binding for the credentials form: it maps eleven views from the layout into the base
 * fields and pushes headerTitle into the ScreenHeader whenever it changes. Setting the title ORs a
 * dirty bit, notifies observers and requests a rebind. executeBindings later takes and clears the
 * bits under the object lock and applies the title. Bit 0x1 tracks headerTitle and bit 0x2 marks a
 * full invalidate, so either bit causes the header update.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.novant.R;

public class BackendSystemsCredentialsBindingImpl extends BackendSystemsCredentialsBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    // Slots 2 to 11 come from view ids and slot 0 is the root, which gives the 12 slots requested
    // below. Slot 1, the header, has no entry in this table; mapBindings finds it through its
    // binding tag, which is why that tag is cleared below.
    sViewsWithIds.put(R.id.appbar, 2);
    sViewsWithIds.put(com.prilavik.one.R.id.textView3, 3);
    sViewsWithIds.put(com.prilavik.one.R.id.system_status, 4);
    sViewsWithIds.put(com.prilavik.one.R.id.textView2, 5);
    sViewsWithIds.put(com.prilavik.one.R.id.user_name, 6);
    sViewsWithIds.put(com.prilavik.one.R.id.TextView01, 7);
    sViewsWithIds.put(com.prilavik.one.R.id.user_password, 8);
    sViewsWithIds.put(com.prilavik.one.R.id.button_bar, 9);
    sViewsWithIds.put(com.prilavik.one.R.id.clear_button, 10);
    sViewsWithIds.put(com.prilavik.one.R.id.save_button, 11);
  }
  // dirty flag
  private long mDirtyFlags = -1L;
  // views
  @NonNull
  private final android.widget.LinearLayout rootLayout;

  public BackendSystemsCredentialsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
  }
  private BackendSystemsCredentialsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The arguments follow the base constructor's order, not slot order. For example, helpText
    // comes first but sits in slot 7.
    super(bindingComponent, root, 0
        , (android.widget.TextView) bindings[7]
        , (com.google.android.material.appbar.AppBarLayout) bindings[2]
        , (android.widget.LinearLayout) bindings[9]
        , (android.widget.Button) bindings[10]
        , (android.widget.Button) bindings[11]
        , (android.widget.TextView) bindings[4]
        , (android.widget.TextView) bindings[5]
        , (android.widget.TextView) bindings[3]
        , (com.prilavik.one.views.ScreenHeader) bindings[1]
        , (android.widget.EditText) bindings[6]
        , (android.widget.EditText) bindings[8]
        );
    this.rootLayout = (android.widget.LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    // The header is the only child view that receives a bound value, so its binding tag is cleared
    // like the root's.
    this.header.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Only the full-invalidate bit is set. executeBindings masks with 0x3, so 0x2 alone still
        // reapplies the title.
        mDirtyFlags = 0x2L;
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
    // 11 is the BR id setHeaderTitle passes to notifyPropertyChanged.
    boolean variableSet = true;
    // Any other id returns false, which tells the caller the variable does not belong to this
    // layout.
    if (11 == variableId) {
      setHeaderTitle((java.lang.String) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setHeaderTitle(@Nullable String HeaderTitle) {
    this.headerTitle = HeaderTitle;
    synchronized(this) {
      // The OR keeps a pending full invalidate (0x2) if one is already set.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(11);
    // requestRebind schedules executeBindings instead of running it, so several setter calls
    // before the next frame collapse into one pass.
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
    java.lang.String headerTitle = this.headerTitle;

    // Example: right after construction the flags are 0x2, and 0x2 & 0x3 = 0x2, so the header
    // receives the title even while it is still null.
    if ((dirtyFlags & 0x3L) != 0) {
        this.header.setHeaderTitle(headerTitle);
    }
  }
}
