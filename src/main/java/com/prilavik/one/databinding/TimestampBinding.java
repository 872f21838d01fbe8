/*
 * Abstract binding for a chat timestamp row: one TextView and a timestamp string variable. Its
 * inflate helpers hand the chat_conversation_timestamp layout to DataBindingUtil. The subclass
 * implements setTimestamp and writes the value into the view on its next rebind.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class TimestampBinding extends ViewDataBinding {
  /**
   * Holds the text exactly as set; the binding does no parsing or formatting.
   */
  protected String timestamp;

  @NonNull
  public final TextView timestampView;

  protected TimestampBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      TextView timestampView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.timestampView = timestampView;
  }

  @NonNull
  public static TimestampBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static TimestampBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent _bindingComponent) {
    // The cast holds only while DataBindingUtil maps this layout to a subclass of this type.
    return (TimestampBinding)DataBindingUtil.inflate(inflater, com.prilavik.one.R.layout.chat_conversation_timestamp, root, attachToRoot, _bindingComponent);
  }

  public abstract void setTimestamp(String timestamp);

  public String getTimestamp() {
      return timestamp;
  }
}
