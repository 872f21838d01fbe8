/*
 * Base binding for a settings row showing one backend system. It keeps the four row views, the
 * system shown and the listener told when that system is selected. Static inflate helpers build
 * the row from the preferences_system_entry layout.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.R;
import com.prilavik.one.data.BackendSystem;
import com.prilavik.one.preferences.view.adapter.OnSystemSelectedListener;

public abstract class PreferencesSystemEntryBinding extends ViewDataBinding {

    public final ImageView chevronView;
    public final ImageView iconView;
    public final TextView systemName;
    public final TextView statusView;
    /**
     * Protected so subclass setters can store them; the getters below return them unchanged.
     */
    protected BackendSystem systemInfo;
    protected OnSystemSelectedListener presenter;

    protected PreferencesSystemEntryBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
                                     ImageView chevronView, ImageView iconView, TextView systemName, TextView statusView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.chevronView = chevronView;
        this.iconView = iconView;
        this.systemName = systemName;
        this.statusView = statusView;
    }

    public static PreferencesSystemEntryBinding inflate(LayoutInflater inflater,
                                                 ViewGroup root, boolean attachToRoot) {
        // Uses the process-wide default binding component from DataBindingUtil, which stays null
        // unless the app has set one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static PreferencesSystemEntryBinding inflate(LayoutInflater inflater,
                                                 ViewGroup root, boolean attachToRoot, DataBindingComponent component) {
        // The cast holds only if the binding class for that layout extends this type; otherwise it
        // throws ClassCastException. With attachToRoot false, the row takes root's layout params
        // but is not added to it.
        return (PreferencesSystemEntryBinding) DataBindingUtil.inflate(inflater, R.layout.preferences_system_entry, root, attachToRoot, component);
    }

    public abstract void setPresenter(OnSystemSelectedListener presenter);

    public OnSystemSelectedListener getPresenter() {
        return presenter;
    }

    public abstract void setSystemInfo(BackendSystem systemInfo);

    public BackendSystem getSystemInfo() {
        return systemInfo;
    }
}
