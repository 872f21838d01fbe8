/*
 * Abstract binding for a toolbar with back and next buttons around a title view. It declares
 * title, clickListener and three show flags (back, search, save) as variables whose setters a
 * subclass implements. It has no getters or inflate helpers, so these values are only written
 * through this type, never read back.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class ToolbarButtonsBinding extends ViewDataBinding {
  protected String title;

  protected View.OnClickListener clickListener;

  /**
   * The show flags stay false until their setters run.
   */
  protected boolean showBack;

  protected boolean showSearch;

  protected boolean showSave;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final Button backButton;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final Button nextButton;

  /**
   * The view parameters arrive in the order toolbar, backButton, titleView, nextButton.
   */
  protected ToolbarButtonsBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      Toolbar toolbar, Button backButton, TextView titleView, Button nextButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toolbar = toolbar;
    this.backButton = backButton;
    this.titleView = titleView;
    this.nextButton = nextButton;
  }

  public abstract void setShowBack(boolean showBack);

  public abstract void setShowSearch(boolean showSearch);

  public abstract void setShowSave(boolean showSave);

  public abstract void setTitle(String title);

  public abstract void setClickListener(View.OnClickListener clickListener);
}
