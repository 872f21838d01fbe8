/*
 * Binds one message's content. Each setter stores its value, sets its own dirty bit, notifies
 * listeners and requests a rebind, and executeBindings later applies only the changed values. The
 * four booleans become calls to ViewVisibility.setVisibility, and the avatar listener is wrapped
 * in a reusable AvatarClickListener on the chat image. The root layout and progress bar have no
 * public field and are held privately so their tags can be cleared and the progress bar's
 * visibility set.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public class ChatConversationMessageContentBindingImpl extends ChatConversationMessageContentBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds = null;

  @NonNull
  private final ConstraintLayout root;

  @NonNull
  private final ProgressBar loadingView;

  private AvatarClickListener mAvatarClickListener;

  // One bit per variable; 0x20 requests a full rebind.
  private long mDirtyFlags = -1L;

  public ChatConversationMessageContentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Six slots: 0 root, 1 placeholder, 2 progress bar, 3 chat image, 4 message text, 5 status image.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }

  private ChatConversationMessageContentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
      View root, Object[] bindings) {
    super(bindingComponent, root, 0, (android.widget.ImageView) bindings[3],
        (android.widget.ImageView) bindings[5], (android.widget.TextView) bindings[4],
        (com.prilavik.one.views.PlaceholderView) bindings[1]
    );
    this.chatImage.setTag(null);
    this.root = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.root.setTag(null);
    this.loadingView = (android.widget.ProgressBar) bindings[2];
    this.loadingView.setTag(null);
    this.imageView.setTag(null);
    this.messageText.setTag(null);
    this.placeholderView.setTag(null);
    // Every view's tag was cleared above after mapping. The root is then tagged with this binding
    // so the binding can be found from the view.
    setRootTag(root);
    invalidateAll();

  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // 0x20 is part of every mask tested in executeBindings, so a full rebind reapplies the
      // listener and all four visibilities.
      mDirtyFlags = 0x20L;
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
    // The dirty bits do not follow this order: listener 0x1, showName 0x2, loading 0x4, showImage
    // 0x8, highlighted 0x10. A null value for any boolean id throws NullPointerException on
    // unboxing, and a wrong type throws ClassCastException.
    if (27 == variableId) {
      setAvatarClickListener((android.view.View.OnClickListener) variable);
    }
    else if (38 == variableId) {
      setLoading((boolean) variable);
    }
    else if (35 == variableId) {
      setHighlighted((boolean) variable);
    }
    else if (37 == variableId) {
      setShowName((boolean) variable);
    }
    else if (22 == variableId) {
      setShowImage((boolean) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setAvatarClickListener(@Nullable View.OnClickListener AvatarClickListener) {
    this.avatarClickListener = AvatarClickListener;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(27);
    super.requestRebind();
  }

  @Override
  public void setLoading(boolean Loading) {
    this.loading = Loading;
    synchronized (this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(38);
    super.requestRebind();
  }

  @Override
  public void setHighlighted(boolean Highlighted) {
    this.highlighted = Highlighted;
    synchronized (this) {
      mDirtyFlags |= 0x10L;
    }
    notifyPropertyChanged(35);
    super.requestRebind();
  }

  @Override
  public void setShowName(boolean ShowName) {
    this.showName = ShowName;
    synchronized (this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(37);
    super.requestRebind();
  }

  @Override
  public void setShowImage(boolean ShowImage) {
    this.showImage = ShowImage;
    synchronized (this) {
      mDirtyFlags |= 0x8L;
    }
    notifyPropertyChanged(22);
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
      // The flags are snapshotted and reset under the setters' lock. A setter running during this
      // pass marks a fresh bit and schedules another pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    android.view.View.OnClickListener avatarClickListener = this.avatarClickListener;
    boolean showName = this.showName;
    boolean loading = this.loading;
    boolean showImage = this.showImage;
    boolean highlighted = this.highlighted;

    // Both locals are read only under the same masks that compute them. Their defaults reach a
    // view only when the avatar listener is null.
    boolean hideName = false;
    AvatarClickListener avatarClickListenerAndroidViewViewOnClickListener = null;

    if ((dirtyFlags & 0x21L) != 0) {

      if (avatarClickListener != null) {
        avatarClickListenerAndroidViewViewOnClickListener = (mAvatarClickListener == null ? (mAvatarClickListener = new AvatarClickListener())
            : mAvatarClickListener)
            .setDelegate(avatarClickListener);
      }
    }

    // Example: setShowName(true) sets 0x2, so hideName becomes false and, of the views, only the
    // message text is updated.
    if ((dirtyFlags & 0x22L) != 0) {
      // The message text's visibility receives the inverse of showName.
      hideName = !showName;
    }

    // The chat image follows highlighted, under its own bit 0x10 plus the full-rebind bit.
    if ((dirtyFlags & 0x30L) != 0) {
      com.prilavik.one.chat.view.adapters.ViewVisibility.setVisibility(this.chatImage, highlighted);
    }
    if ((dirtyFlags & 0x21L) != 0) {
      this.chatImage.setOnClickListener(avatarClickListenerAndroidViewViewOnClickListener);
    }
    // loading drives both the progress bar and the placeholder with the same value, so they always
    // change together.
    if ((dirtyFlags & 0x24L) != 0) {
      com.prilavik.one.chat.view.adapters.ViewVisibility.setVisibility(this.loadingView, loading);
      com.prilavik.one.chat.view.adapters.ViewVisibility.setVisibility(this.placeholderView, loading);
    }
    if ((dirtyFlags & 0x28L) != 0) {
      com.prilavik.one.chat.view.adapters.ViewVisibility.setVisibility(this.imageView, showImage);
    }
    if ((dirtyFlags & 0x22L) != 0) {
      com.prilavik.one.chat.view.adapters.ViewVisibility.setVisibility(this.messageText, hideName);
    }
  }

  /**
   * This wrapper is shared across passes, so changing the avatar listener swaps the delegate
   * instead of creating a new listener.
   */
  public static class AvatarClickListener implements android.view.View.OnClickListener {

    private android.view.View.OnClickListener delegate;

    public AvatarClickListener setDelegate(android.view.View.OnClickListener delegate) {
      this.delegate = delegate;
      // Null delegate yields null so the chat image gets no listener at all.
      return this.delegate == null ? null : this;
    }

    @Override
    public void onClick(android.view.View arg0) {
      // Forwards each click to the current delegate. executeBindings attaches this wrapper only
      // after giving it a non-null delegate.
      this.delegate.onClick(arg0);
    }
  }
}
