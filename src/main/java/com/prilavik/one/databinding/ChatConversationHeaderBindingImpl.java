/*
 * Binds a toolbar header from four variables. Each setter stores its value, sets its own dirty bit
 * and requests a rebind, and executeBindings later pushes only the changed values onto the views.
 * mDirtyFlags is shared between the setters and executeBindings under the object's lock. Listeners
 * are wrapped in reusable delegating objects. The back button gets the button listener, while the
 * title, subtitle and action text share the icon listener.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.prilavik.one.R;

public class ChatConversationHeaderBindingImpl extends ChatConversationHeaderBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.chat_conversation_icon, 5);
  }

  private ImageButtonClickListener mButtonListener;
  private TextClickListener mIconListener;

  // One bit per variable; 0x10 requests a full rebind.
  private long mDirtyFlags = -1L;

  public ChatConversationHeaderBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Six slots are mapped: 0 toolbar, 1 back button, 2 title, 3 subtitle, 4 action text and 5
    // icon, matching the casts in the private constructor.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }

  private ChatConversationHeaderBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0, (android.widget.TextView) bindings[3],
        (androidx.appcompat.widget.Toolbar) bindings[0], (android.widget.ImageButton) bindings[1],
        (android.widget.ImageView) bindings[5], (android.widget.TextView) bindings[4],
        (android.widget.TextView) bindings[2]
    );
    this.subtitleView.setTag(null);
    this.toolbar.setTag(null);
    this.backButton.setTag(null);
    this.actionText.setTag(null);
    this.titleView.setTag(null);
    setRootTag(root);
    // mDirtyFlags starts at -1 and invalidateAll then leaves only the full-rebind bit, so the
    // first pass writes every bound view.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // 0x10 is part of every mask tested in executeBindings, so a full rebind refreshes all views
      // even if no setter ran.
      mDirtyFlags = 0x10L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // These ids match the ones each setter passes to notifyPropertyChanged. An unknown id returns
    // false and changes nothing, and a value of the wrong type throws ClassCastException.
    if (47 == variableId) {
      setButtonClickListener((View.OnClickListener) variable);
    }
    else if (12 == variableId) {
      setTitle((String) variable);
    }
    else if (29 == variableId) {
      setSubtitle((String) variable);
    }
    else if (8 == variableId) {
      setIconClickListener((View.OnClickListener) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setButtonClickListener(@Nullable View.OnClickListener ButtonClickListener) {
    this.buttonClickListener = ButtonClickListener;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(47);
    super.requestRebind();
  }

  @Override
  public void setTitle(@Nullable String Title) {
    this.title = Title;
    synchronized (this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(12);
    super.requestRebind();
  }

  @Override
  public void setSubtitle(@Nullable String Subtitle) {
    this.subtitle = Subtitle;
    synchronized (this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(29);
    super.requestRebind();
  }

  @Override
  public void setIconClickListener(@Nullable View.OnClickListener IconClickListener) {
    this.iconClickListener = IconClickListener;
    synchronized (this) {
      mDirtyFlags |= 0x8L;
    }
    notifyPropertyChanged(8);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized (this) {
      // Reading and clearing under the setters' lock means a setter arriving during this pass
      // marks a fresh bit for the next pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    android.view.View.OnClickListener buttonClickListener = this.buttonClickListener;
    java.lang.String title = this.title;
    java.lang.String subtitle = this.subtitle;
    android.view.View.OnClickListener iconClickListener = this.iconClickListener;

    ImageButtonClickListener buttonClickListenerAndroidViewViewOnClickListener = null;
    TextClickListener iconClickListenerAndroidViewViewOnClickListener = null;

    // Example: after only setButtonClickListener, dirtyFlags is 0x1. So 0x11 matches here and at
    // the back button, while 0x18, 0x14 and 0x12 miss and the other views stay as they were.
    if ((dirtyFlags & 0x11L) != 0) {

      // A null listener leaves the wrapper local null, so the back button's listener is cleared
      // rather than pointed at an empty wrapper.
      if (buttonClickListener != null) {
        buttonClickListenerAndroidViewViewOnClickListener = (mButtonListener == null ? (mButtonListener = new ImageButtonClickListener())
            : mButtonListener)
            .setDelegate(buttonClickListener);
      }
    }
    if ((dirtyFlags & 0x18L) != 0) {

      if (iconClickListener != null) {
        iconClickListenerAndroidViewViewOnClickListener = (mIconListener == null ? (mIconListener = new TextClickListener())
            : mIconListener)
            .setDelegate(iconClickListener);
      }
    }

    // One icon wrapper serves all three text views, so a tap on any of them reaches the same
    // delegate.
    if ((dirtyFlags & 0x18L) != 0) {
      this.subtitleView.setOnClickListener(iconClickListenerAndroidViewViewOnClickListener);
      this.actionText.setOnClickListener(iconClickListenerAndroidViewViewOnClickListener);
      this.titleView.setOnClickListener(iconClickListenerAndroidViewViewOnClickListener);
    }
    if ((dirtyFlags & 0x14L) != 0) {
      TextViewBindingAdapter.setText(this.subtitleView, subtitle);
    }
    if ((dirtyFlags & 0x11L) != 0) {
      this.backButton.setOnClickListener(buttonClickListenerAndroidViewViewOnClickListener);
    }
    if ((dirtyFlags & 0x12L) != 0) {
      TextViewBindingAdapter.setText(this.titleView, title);
    }
  }

  public static class ImageButtonClickListener implements android.view.View.OnClickListener {

    private android.view.View.OnClickListener delegate;

    /**
     * Returning null for a null delegate lets the result go straight into setOnClickListener and
     * detach the listener.
     */
    public ImageButtonClickListener setDelegate(android.view.View.OnClickListener delegate) {
      this.delegate = delegate;
      return this.delegate == null ? null : this;
    }

    @Override
    public void onClick(android.view.View arg0) {
      this.delegate.onClick(arg0);
    }
  }

  /**
   * Uses the same delegating pattern as ImageButtonClickListener, for the three text views sharing
   * the icon listener.
   */
  public static class TextClickListener implements android.view.View.OnClickListener {

    private android.view.View.OnClickListener delegate;

    public TextClickListener setDelegate(android.view.View.OnClickListener delegate) {
      this.delegate = delegate;
      return this.delegate == null ? null : this;
    }

    @Override
    public void onClick(android.view.View arg0) {
      this.delegate.onClick(arg0);
    }
  }
}
