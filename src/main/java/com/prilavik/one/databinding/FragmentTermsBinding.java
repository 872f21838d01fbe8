/*
 * Declares the bound views of the terms screen and its eight layout variables, leaving each setter
 * abstract so a subclass can record which variable changed before the views are refreshed. The
 * getters read straight from the protected fields. They therefore return whatever the latest
 * setter stored, even when the views have not been rebound yet.
 */
package com.prilavik.one.databinding;

import android.text.Spannable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.prilavik.one.views.ScreenHeader;

/**
 * Base type for the fragment_terms layout binding. It holds the bound views and the variables the layout
 * reads; subclasses apply them in executeBindings.
 */
public abstract class FragmentTermsBinding extends ViewDataBinding {

    /**
     * The ten views are final and are supplied by the subclass constructor, so the subclass
     * decides which inflated view fills each slot.
     */
    public final Button clearButton;
    public final AppBarLayout appBar;
    public final Button submitButton;
    public final TextView subtitle;
    public final ProgressBar progressBar;
    public final TextView titleText;
    public final ImageButton menuButton;
    public final TextView menuLabel;
    public final TextView hintText;
    public final ScreenHeader header;
    /**
     * These fields are written only by subclass setters. Until a setter runs, the booleans default
     * to false and the other fields to null.
     */
    protected boolean footerVisible;
    protected String title;
    protected boolean clearVisible;
    protected Spannable hint;
    protected OnClickListener clearClickListener;
    protected boolean menuVisible;
    protected OnClickListener actionClickListener;
    protected OnClickListener submitClickListener;

    /**
     * _localFieldCount goes straight to ViewDataBinding, which uses it to size its table of
     * observed fields. The views are stored exactly as passed.
     */
    protected FragmentTermsBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
                                 Button clearButton, AppBarLayout appBar, Button submitButton, TextView subtitle, ProgressBar progressBar, TextView titleText, ImageButton menuButton, TextView menuLabel, TextView hintText, ScreenHeader header) {
        super(_bindingComponent, _root, _localFieldCount);
        this.clearButton = clearButton;
        this.appBar = appBar;
        this.submitButton = submitButton;
        this.subtitle = subtitle;
        this.progressBar = progressBar;
        this.titleText = titleText;
        this.menuButton = menuButton;
        this.menuLabel = menuLabel;
        this.hintText = hintText;
        this.header = header;
    }

    /**
     * Abstract so the implementation can mark the footer dirty and schedule a rebind after storing
     * the value.
     */
    public abstract void setFooterVisible(boolean footerVisible);

    public boolean getFooterVisible() {
        return footerVisible;
    }

    public abstract void setTitle(String title);

    public String getTitle() {
        return title;
    }

    public abstract void setClearVisible(boolean clearVisible);

    public boolean getClearVisible() {
        return clearVisible;
    }

    public abstract void setHint(Spannable hint);

    public Spannable getHint() {
        return hint;
    }

    public abstract void setClearClickListener(OnClickListener clearClickListener);

    public OnClickListener getClearClickListener() {
        return clearClickListener;
    }

    public abstract void setMenuVisible(boolean menuVisible);

    public boolean getMenuVisible() {
        return menuVisible;
    }

    public abstract void setActionClickListener(OnClickListener actionClickListener);

    public OnClickListener getActionClickListener() {
        return actionClickListener;
    }

    public abstract void setSubmitClickListener(OnClickListener submitClickListener);

    public OnClickListener getSubmitClickListener() {
        return submitClickListener;
    }
}
