/*
 * Abstract binding that exposes the views of a channel settings screen as final fields: an
 * included toolbar binding, labelled rows with icons and dividers, a members list, and a mute
 * switch. It declares subtitle, clickListener, enabled and checked as variables with getters and
 * leaves the setters to a subclass. The included header binding is attached with
 * setContainedBinding, so its rebind requests go through this binding.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class SwitchSettingsBinding extends ViewDataBinding {
  protected String subtitle;

  protected View.OnClickListener clickListener;

  /**
   * Like checked, this stays false until the subclass setter runs.
   */
  protected boolean enabled;

  protected boolean checked;

  @NonNull
  public final ToolbarBinding2 header;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final TextView label;

  @NonNull
  public final View topDivider;

  @NonNull
  public final View bottomDivider;

  @NonNull
  public final TextView description;

  @NonNull
  public final RecyclerView channelSettingsMembers;

  @NonNull
  public final ConstraintLayout footer;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final TextView channelSettingsMuteTitle;

  @NonNull
  public final Switch channelSettingsMuteToggle;

  @NonNull
  public final TextView channelSettingsNumParticipantsText;

  @NonNull
  public final TextView hint;

  /**
   * Subclasses must pass the views in exactly this parameter order. Several share a type, such as
   * label and description, so a swap compiles but binds the wrong view.
   */
  protected SwitchSettingsBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      ToolbarBinding2 header, ImageView icon, ConstraintLayout container, TextView label,
      View topDivider, View bottomDivider, TextView description, RecyclerView channelSettingsMembers,
      ConstraintLayout footer, ImageView arrow, TextView channelSettingsMuteTitle, Switch channelSettingsMuteToggle, TextView channelSettingsNumParticipantsText,
      TextView hint) {
    super(_bindingComponent, _root, _localFieldCount);
    this.header = header;
    // Registered right after assignment, so the toolbar binding's rebind requests are routed
    // through this binding.
    setContainedBinding(this.header);
    this.icon = icon;
    this.container = container;
    this.label = label;
    this.topDivider = topDivider;
    this.bottomDivider = bottomDivider;
    this.description = description;
    this.channelSettingsMembers = channelSettingsMembers;
    this.footer = footer;
    this.arrow = arrow;
    this.channelSettingsMuteTitle = channelSettingsMuteTitle;
    this.channelSettingsMuteToggle = channelSettingsMuteToggle;
    this.channelSettingsNumParticipantsText = channelSettingsNumParticipantsText;
    this.hint = hint;
  }

  public abstract void setSubtitle(String subtitle);

  public String getSubtitle() {
      return subtitle;
  }

  public abstract void setClickListener(View.OnClickListener clickListener);

  public View.OnClickListener getClickListener() {
      return clickListener;
  }

  public abstract void setEnabled(boolean enabled);

  public boolean isEnabled() {
      return enabled;
  }

  public abstract void setChecked(boolean checked);

  public boolean getChecked() {
      return checked;
  }
}
