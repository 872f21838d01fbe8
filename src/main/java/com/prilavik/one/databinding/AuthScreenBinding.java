/*
 * Holds the views of a four-digit PIN screen and the PinViewModel bound to them, as an abstract
 * ViewDataBinding whose subclass supplies setViewModel. The constructor takes every view already
 * found in the inflated layout and keeps each in a public final field, so callers reach the four
 * PinEditText fields, the lock icon, the info text and the header directly. The view model sits in
 * a protected field that the subclass writes and getViewModel reads, and it stays null until
 * setViewModel is called.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.prilavik.one.auth.pin.PinViewModel;
import com.prilavik.one.auth.view.ui.PinEditText;
import com.prilavik.one.views.ScreenHeader;

public abstract class AuthScreenBinding extends ViewDataBinding {
    /**
     * Null until setViewModel runs; the subclass reads it on every rebind pass and in its text
     * listeners.
     */
    protected PinViewModel viewModel;
    public final AppBarLayout appBar;
    public final ConstraintLayout container;
    public final PinEditText firstPin;
    public final ImageView fourDigitCheck;
    public final PinEditText fourthPin;
    public final ImageView pinLockIcon;
    public final TextView pinLockInfo;
    public final PinEditText secondPin;
    public final PinEditText thirdPin;
    public final ScreenHeader toolbar;


    /**
     * localFieldCount goes to ViewDataBinding as the number of observable slots the subclass may
     * register.
     */
    protected AuthScreenBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                            AppBarLayout appBar, ConstraintLayout container, PinEditText firstPin,
                                            ImageView fourDigitCheck, PinEditText fourthPin, ImageView pinLockIcon,
                                            TextView pinLockInfo, PinEditText secondPin, PinEditText thirdPin,
                                            ScreenHeader toolbar) {
        super(bindingComponent, root, localFieldCount);
        this.appBar = appBar;
        this.container = container;
        this.firstPin = firstPin;
        this.fourDigitCheck = fourDigitCheck;
        this.fourthPin = fourthPin;
        this.pinLockIcon = pinLockIcon;
        this.pinLockInfo = pinLockInfo;
        this.secondPin = secondPin;
        this.thirdPin = thirdPin;
        this.toolbar = toolbar;
    }
/**
 * Sets the variable {@code viewModel}
 *
 * @param viewModel the variable value
 */
public abstract void setViewModel(com.prilavik.one.auth.pin.PinViewModel viewModel);

public com.prilavik.one.auth.pin.PinViewModel getViewModel() {
    return viewModel;
}

}
