/*
 * Declares the conversation header's bound views as public final fields. It also declares its four
 * bindable variables, two strings and two click listeners, as protected fields with abstract
 * setters. Callers can set the title, subtitle and listeners without depending on the implementing
 * class. The constructor only hands the root to ViewDataBinding and stores the views it receives.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

public abstract class ChatConversationHeaderBinding extends ViewDataBinding {

  protected String title;

  protected String subtitle;

  protected View.OnClickListener buttonClickListener;

  protected View.OnClickListener iconClickListener;

  @NonNull
  public final TextView subtitleView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final ImageView chatConversationIcon;

  @NonNull
  public final TextView actionText;

  @NonNull
  public final TextView titleView;

  protected ChatConversationHeaderBinding(androidx.databinding.DataBindingComponent _bindingComponent,
      View _root, int _localFieldCount
      , TextView subtitleView, Toolbar toolbar, ImageButton backButton, ImageView chatConversationIcon,
      TextView actionText, TextView titleView) {
    // The super call has to come first. It registers the root and the count of observed fields,
    // which ChatConversationHeaderBindingImpl passes as zero.
    super(_bindingComponent, _root, _localFieldCount);
    this.subtitleView = subtitleView;
    this.toolbar = toolbar;
    this.backButton = backButton;
    this.chatConversationIcon = chatConversationIcon;
    this.actionText = actionText;
    this.titleView = titleView;
  }

  public abstract void setButtonClickListener(@Nullable View.OnClickListener buttonClickListener);

  public abstract void setTitle(@Nullable String title);

  public abstract void setIconClickListener(@Nullable View.OnClickListener iconClickListener);

  public abstract void setSubtitle(@Nullable String subtitle);
}
