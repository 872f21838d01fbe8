package com.prilavik.one.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.views.PlaceholderView;

/**
 * Binding for a message's content; boolean variables drive visibility, and the avatar gets a click
 * listener.
 */
public abstract class ChatConversationMessageContentBinding extends ViewDataBinding {

  protected boolean loading;

  protected boolean highlighted;

  protected View.OnClickListener avatarClickListener;

  protected boolean showName;

  protected boolean showImage;

  @NonNull
  public final ImageView avatarView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView nameView;

  @NonNull
  public final PlaceholderView placeholderView;

  /**
   * The four views come from the inflated layout; the root and progress bar stay in the subclass.
   */
  protected ChatConversationMessageContentBinding(androidx.databinding.DataBindingComponent _bindingComponent,
      View _root, int _localFieldCount
      , ImageView avatarView, ImageView imageView, TextView nameView,
      PlaceholderView placeholderView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatarView = avatarView;
    this.imageView = imageView;
    this.nameView = nameView;
    this.placeholderView = placeholderView;
  }

  /**
   * Setters take effect on the next binding pass, not immediately.
   */
  public abstract void setAvatarClickListener(@Nullable View.OnClickListener avatarClickListener);

  public abstract void setLoading(boolean loading);

  public abstract void setHighlighted(boolean highlighted);

  public abstract void setShowName(boolean showName);

  public abstract void setShowImage(boolean showImage);
}
