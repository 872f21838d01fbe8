/*
 * Abstract binding for a single editable profile entry: one EditText field plus the bound
 * SettingItem. Its inflate helpers hand the edit_profile_entry layout to DataBindingUtil. The
 * subclass implements setEntry and drives the input from the item.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.profile.viewmodels.ProfileViewModel;

public abstract class EditProfileEntryBinding extends ViewDataBinding {
  /**
   * Both the forward binding and the inverse text watcher read this same item. When it is null,
   * the subclass applies zero, null and false values to the input and drops edits.
   */
  protected ProfileViewModel.SettingItem mEntry;

  @NonNull
  public final EditText input;

  protected EditProfileEntryBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      EditText input) {
    super(_bindingComponent, _root, _localFieldCount);
    this.input = input;
  }

  @NonNull
  public static EditProfileEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static EditProfileEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent _bindingComponent) {
    // The cast holds only while DataBindingUtil maps this layout to a subclass of this type.
    return (EditProfileEntryBinding)DataBindingUtil.inflate(inflater, com.prilavik.one.R.layout.edit_profile_entry, root, attachToRoot, _bindingComponent);
  }

  public abstract void setEntry(ProfileViewModel.SettingItem entry);

  @Nullable
  public ProfileViewModel.SettingItem getEntry() {
    return mEntry;
  }
}
