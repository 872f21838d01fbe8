/*
 * Holds the message content's four bound views and five bindable variables: one click listener and
 * four booleans. Each variable has an abstract setter and a getter that reads the protected field.
 * The getters return the last stored value, which can differ from what is displayed until the
 * subclass's next binding pass. The constructor only registers the root with ViewDataBinding and
 * stores the views.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.views.PlaceholderView;

/**
 * Binding for a message's content; boolean variables drive visibility, and the chat image gets a click
 * listener.
 */
public abstract class ChatConversationMessageContentBinding extends ViewDataBinding {

  /**
   * The booleans start as false until a setter runs, so every getter returns false before any
   * value is bound.
   */
  protected boolean loading;

  protected boolean highlighted;

  protected View.OnClickListener avatarClickListener;

  protected boolean showName;

  protected boolean showImage;

  @NonNull
  public final ImageView chatImage;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final PlaceholderView placeholderView;

  protected ChatConversationMessageContentBinding(androidx.databinding.DataBindingComponent _bindingComponent,
      View _root, int _localFieldCount
      , ImageView chatImage, ImageView imageView, TextView messageText,
      PlaceholderView placeholderView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.chatImage = chatImage;
    this.imageView = imageView;
    this.messageText = messageText;
    this.placeholderView = placeholderView;
  }

  public abstract void setAvatarClickListener(@Nullable View.OnClickListener avatarClickListener);

  public View.OnClickListener getAvatarClickListener() {
      return avatarClickListener;
  }

  public abstract void setLoading(boolean loading);

  public boolean getLoading() {
      return loading;
  }

  public abstract void setHighlighted(boolean highlighted);

  public boolean getHighlighted() {
      return highlighted;
  }

  public abstract void setShowName(boolean showName);

  public boolean getShowName() {
      return showName;
  }

  public abstract void setShowImage(boolean showImage);

  public boolean getShowImage() {
      return showImage;
  }
}
