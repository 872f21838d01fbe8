/*
 * Declares the typed view fields and the headerTitle variable of the backend-system credentials
 * form; a concrete subclass fills the fields from the inflated view tree and implements
 * setHeaderTitle. Callers get an instance through inflate, which hands the
 * fragment_backend_systems_credentials layout to DataBindingUtil with either the default component
 * or an explicit one. Every view field is final and is assigned once in the constructor, in
 * parameter order.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.prilavik.one.views.ScreenHeader;

public abstract class BackendSystemsCredentialsBinding extends ViewDataBinding {
  /**
   * Only the subclass's setHeaderTitle writes this field, and reading it through the getter does
   * not trigger a rebind.
   */
  protected String headerTitle;

  @NonNull
  public final TextView helpText;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final LinearLayout buttonBar;

  @NonNull
  public final Button clearButton;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final TextView systemStatus;

  @NonNull
  public final TextView subtitleView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final ScreenHeader header;

  @NonNull
  public final EditText userName;

  @NonNull
  public final EditText userPassword;

  /**
   * _localFieldCount is the number of observable fields the subclass watches. Subclasses must pass
   * the views in exactly this parameter order, because several share a type and a swap would still
   * compile.
   */
  protected BackendSystemsCredentialsBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, TextView helpText, AppBarLayout appBar, LinearLayout buttonBar,
      Button clearButton, Button saveButton, TextView systemStatus, TextView subtitleView,
      TextView titleView, ScreenHeader header, EditText userName, EditText userPassword) {
    super(_bindingComponent, _root, _localFieldCount);
    this.helpText = helpText;
    this.appBar = appBar;
    this.buttonBar = buttonBar;
    this.clearButton = clearButton;
    this.saveButton = saveButton;
    this.systemStatus = systemStatus;
    this.subtitleView = subtitleView;
    this.titleView = titleView;
    this.header = header;
    this.userName = userName;
    this.userPassword = userPassword;
  }

  @NonNull
  public static BackendSystemsCredentialsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The three-argument form fills in the process-wide default DataBindingComponent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static BackendSystemsCredentialsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent _bindingComponent) {
    // DataBindingUtil chooses the concrete binding class for this layout id, so the cast holds
    // only while that layout maps to a subclass of this type.
    return (BackendSystemsCredentialsBinding)DataBindingUtil.inflate(inflater, com.prilavik.one.R.layout.fragment_backend_systems_credentials, root, attachToRoot, _bindingComponent);
  }

  /**
   * Implementations store the value, mark it dirty and schedule a rebind; they do not update the
   * header at once.
   */
  public abstract void setHeaderTitle(String headerTitle);

  public String getHeaderTitle() {
    return headerTitle;
  }
}
