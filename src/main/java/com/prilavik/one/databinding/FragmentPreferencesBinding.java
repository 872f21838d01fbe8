/*
 * Holds the views of a preferences screen (ten option buttons, their container, a header and a
 * version label) along with a click handler and a PreferencesViewModel that a subclass binds. The
 * static inflate methods are the entry points: they inflate fragment_preferences through
 * DataBindingUtil and cast the result to this type. Callers then set the two variables through the
 * abstract setters and reach the views through the public final fields. The protected fields stay
 * null until their setters run, and the getters only return them.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.prilavik.one.preferences.view.ui.PreferencesFragment;
import com.prilavik.one.preferences.viewmodels.PreferencesViewModel;
import com.prilavik.one.views.ScreenHeader;

public abstract class FragmentPreferencesBinding extends ViewDataBinding {
    /**
     * Both variables stay null until their setters run; the getters return them unchanged.
     */
    protected PreferencesFragment.PreferencesClickHandler clickHandler;
    protected PreferencesViewModel preferencesModel;
    public final Button optionButtonA;
    public final AppBarLayout appBar;
    public final Button optionButtonB;
    public final Button optionButtonC;
    public final Button optionButtonD;
    public final Button optionButtonE;
    public final Button optionButtonF;
    public final Button optionButtonG;
    public final LinearLayout optionsContainer;
    public final Button optionButtonH;
    public final Button optionButtonI;
    public final Button optionButtonJ;
    public final ScreenHeader toolbar;
    public final TextView tvVersion;


    /**
     * Views arrive already found in the inflated layout. The constructor only stores them and
     * passes localFieldCount on to ViewDataBinding.
     */
    protected FragmentPreferencesBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                            Button optionButtonA, AppBarLayout appBar, Button optionButtonB,
                                            Button optionButtonC, Button optionButtonD, Button optionButtonE,
                                            Button optionButtonF, Button optionButtonG, LinearLayout optionsContainer,
                                            Button optionButtonH, Button optionButtonI, Button optionButtonJ,
                                            ScreenHeader toolbar, TextView tvVersion) {
        super(bindingComponent, root, localFieldCount);
        this.optionButtonA = optionButtonA;
        this.appBar = appBar;
        this.optionButtonB = optionButtonB;
        this.optionButtonC = optionButtonC;
        this.optionButtonD = optionButtonD;
        this.optionButtonE = optionButtonE;
        this.optionButtonF = optionButtonF;
        this.optionButtonG = optionButtonG;
        this.optionsContainer = optionsContainer;
        this.optionButtonH = optionButtonH;
        this.optionButtonI = optionButtonI;
        this.optionButtonJ = optionButtonJ;
        this.toolbar = toolbar;
        this.tvVersion = tvVersion;
    }
/**
 * Sets the variable {@code preferencesModel}
 *
 * @param preferencesModel the variable value
 */
public abstract void setPreferencesModel(com.prilavik.one.preferences.viewmodels.PreferencesViewModel preferencesModel);

public PreferencesViewModel getPreferencesModel() {
    return preferencesModel;
}
/**
 * Sets the variable {@code clickHandler}
 *
 * @param clickHandler the variable value
 */
public abstract void setClickHandler(com.prilavik.one.preferences.view.ui.PreferencesFragment.PreferencesClickHandler clickHandler);

public PreferencesFragment.PreferencesClickHandler getClickHandler() {
    return clickHandler;
}
    /**
     * Uses the default DataBindingComponent. root and attachToRoot have the same meaning as for
     * LayoutInflater.inflate, and root may be null when attachToRoot is false.
     */
    public static FragmentPreferencesBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static FragmentPreferencesBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot,
                                   DataBindingComponent bindingComponent) {
        // The cast holds only when the binding created for this layout is a
        // FragmentPreferencesBinding; any other binding class would throw ClassCastException here.
        return (FragmentPreferencesBinding)DataBindingUtil.inflate(inflater, com.prilavik.one.R.layout.fragment_preferences, root, attachToRoot, bindingComponent);
    }

}
