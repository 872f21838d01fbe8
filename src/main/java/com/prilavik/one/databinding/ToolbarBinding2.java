/*
 * Declares the toolbar, its back button and its label, plus a text variable and a click listener.
 * The subclass implements both setters. There are no getters, so the stored values can be read
 * only from subclasses or this package.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class ToolbarBinding2 extends ViewDataBinding {
    public final Toolbar toolbar;
    public final ImageButton backButton;
    public final TextView label;
    protected String text;
    protected View.OnClickListener clickListener;

    protected ToolbarBinding2(DataBindingComponent component, View view, int localFieldCount, Toolbar toolbar, ImageButton backButton, TextView label) {
        super(component, view, localFieldCount);
        this.toolbar = toolbar;
        this.backButton = backButton;
        this.label = label;
    }

    public abstract void setText(String text);

    public abstract void setClickListener(View.OnClickListener clickListener);
}
