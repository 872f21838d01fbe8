/*
 * Abstract binding for a list screen with loading, empty, error and retry states. It declares
 * loading, hasError and retryListener as variables with getters and leaves the setters to the
 * subclass, which maps them onto the progress bar, list, empty text, error text and retry button.
 * It has no inflate helpers.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ProgressListBinding extends ViewDataBinding {
  protected boolean loading;

  protected boolean hasError;

  /**
   * May be null; the subclass then clears the retry button's listener.
   */
  protected View.OnClickListener retryListener;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final RecyclerView chatChannelList;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final ProgressBar progress;

  /**
   * Subclasses pass the views in this parameter order, which differs from their slot order.
   */
  protected ProgressListBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      TextView errorText, RecyclerView chatChannelList, Button retryButton, TextView emptyText,
      ProgressBar progress) {
    super(_bindingComponent, _root, _localFieldCount);
    this.errorText = errorText;
    this.chatChannelList = chatChannelList;
    this.retryButton = retryButton;
    this.emptyText = emptyText;
    this.progress = progress;
  }

  public abstract void setHasError(boolean hasError);

  public boolean getHasError() {
    return hasError;
  }

  public abstract void setLoading(boolean loading);

  public boolean getLoading() {
    return loading;
  }

  public abstract void setRetryListener(View.OnClickListener retryListener);

  public View.OnClickListener getRetryListener() {
    return retryListener;
  }
}
