/*
 * Declares the views of the push-notification settings screen: an app bar, a ScreenHeader, four
 * switches and a text shown when pushes are disabled. A subclass supplies them, and the static
 * inflate methods create it for R.layout.fragment_push_settings through DataBindingUtil.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.prilavik.one.R;
import com.prilavik.one.views.ScreenHeader;

public abstract class FragmentPushSettingsBinding extends ViewDataBinding {

    public final AppBarLayout appBar;

    public final TextView pushDisabledText;

    public final Switch pushMention;

    public final Switch swPush;

    public final Switch swPushChat;

    public final Switch swPushComment;

    public final ScreenHeader toolbar;

    /**
     * Stores the views the subclass found in the inflated layout; localFieldCount passes on to the
     * base class as the number of observed fields.
     */
    protected FragmentPushSettingsBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, AppBarLayout appBar
            , TextView pushDisabledText, Switch pushMention, Switch swPush, Switch swPushChat
            , Switch swPushComment, ScreenHeader toolbar) {
        super(bindingComponent, root, localFieldCount);
        this.appBar = appBar;
        this.pushDisabledText = pushDisabledText;
        this.pushMention = pushMention;
        this.swPush = swPush;
        this.swPushChat = swPushChat;
        this.swPushComment = swPushComment;
        this.toolbar = toolbar;
    }

    /**
     * Uses the default DataBindingComponent, which may be null when none was set.
     */
    public static FragmentPushSettingsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentPushSettingsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // DataBindingUtil picks the binding class tied to this layout, and the cast assumes that
        // class extends this one.
        return (FragmentPushSettingsBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_push_settings, root, attachToRoot, bindingComponent);
    }
}
