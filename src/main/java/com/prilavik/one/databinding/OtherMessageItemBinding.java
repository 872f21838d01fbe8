/*
 * Abstract binding for a chat message row with a sender avatar and an included message-content
 * layout. It carries senderName and ownMessage variables whose setters the subclass implements.
 * The included ChatConversationMessageContentBinding is registered with setContainedBinding, so
 * the child's rebind requests go through this binding. The inflate helpers hand the
 * chat_conversation_others_message_item layout to DataBindingUtil.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class OtherMessageItemBinding extends ViewDataBinding {
  protected String senderName;

  /**
   * False means the message comes from someone else; the subclass shows the avatar and name only
   * in that case.
   */
  protected boolean ownMessage;

  @NonNull
  public final ImageView actorIcon;

  @NonNull
  public final ChatConversationMessageContentBinding content;

  protected OtherMessageItemBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      ImageView actorIcon, ChatConversationMessageContentBinding content) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actorIcon = actorIcon;
    this.content = content;
    // This must run after content is assigned; without it the included layout would schedule its
    // own rebinds apart from this row.
    setContainedBinding(this.content);
  }

  @NonNull
  public static OtherMessageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static OtherMessageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent _bindingComponent) {
    // The cast holds only while DataBindingUtil maps this layout to a subclass of this type.
    return (OtherMessageItemBinding)DataBindingUtil.inflate(inflater, com.prilavik.one.R.layout.chat_conversation_others_message_item, root, attachToRoot, _bindingComponent);
  }

  public abstract void setOwnMessage(boolean ownMessage);

  public boolean getOwnMessage() {
      return ownMessage;
  }

  public abstract void setSenderName(String senderName);

  public String getSenderName() {
      return senderName;
  }
}
