/*
 * Keeps four PinEditText views and the four digit LiveData of a PinViewModel in step in both
 * directions. Each setter or LiveData change only ORs a bit into mDirtyFlags and asks for a
 * rebind; executeBindings later takes and clears those bits, re-registers and reads the LiveData
 * each bit selects, and writes text only into the matching PinEditText. In the other direction,
 * each inverse listener, attached on a full invalidate, copies its field's current text back into
 * its LiveData. Bits 0x1, 0x2, 0x4 and 0x8 come from the four LiveData slots, 0x10 from
 * setViewModel and 0x20 from invalidateAll.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.MutableLiveData;

import com.prilavik.one.novant.R;

public class AuthScreenBindingImpl extends AuthScreenBinding  {

    /**
     * No included layouts, so mapBindings receives null here.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view ids to slots 5 to 10 of the bindings array; slots 0 to 4 hold the root and the
     * four PIN fields, which mapBindings finds by their binding tags instead.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appbar, 5);
        sViewsWithIds.put(R.id.toolbar, 6);
        sViewsWithIds.put(com.prilavik.one.R.id.container, 7);
        sViewsWithIds.put(com.prilavik.one.R.id.pin_lock_icon, 8);
        sViewsWithIds.put(com.prilavik.one.R.id.pin_lock_info, 9);
        sViewsWithIds.put(R.id.four_digit_check, 10);
    }
    // views
    private final LinearLayout rootLayout;
    // listeners
    private InverseBindingListener firstPinListener = new InverseBindingListener() {
        // Copies firstPin's text into digit1 whenever the field's text changes. If viewModel or
        // its digit1 is null, the edit is dropped. Otherwise setValue reaches onFieldChange
        // through the slot 3 observer, and the pass that follows writes the same text back into
        // firstPin, where TextViewBindingAdapter.setText leaves unchanged text alone.
        @Override
        public void onChange() {
            // Inverse of viewModel.digit1
            String callbackArg_0 = TextViewBindingAdapter.getTextString(firstPin);
            // viewModel
            com.prilavik.one.auth.pin.PinViewModel viewModel = AuthScreenBindingImpl.this.viewModel;
            // viewModel.digit1
            final MutableLiveData<String> viewModelDigit1 = (viewModel != null) ? viewModel.getDigit1() : null;



            if ((viewModel) != null) {

                    if ((viewModelDigit1) != null) {
                        viewModelDigit1.setValue(callbackArg_0);
                    }
            }
        }
    };
    /**
     * Writes fourthPin's text into digit4, matching the forward binding that fills fourthPin from
     * digit4.
     */
    private InverseBindingListener fourthPinListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.digit4
            String callbackArg_0 = TextViewBindingAdapter.getTextString(fourthPin);
            // viewModel
            com.prilavik.one.auth.pin.PinViewModel viewModel = AuthScreenBindingImpl.this.viewModel;
            // viewModel.digit4
            final MutableLiveData<String> viewModelDigit4 = (viewModel != null) ? viewModel.getDigit4() : null;



            // A null view model or digit4 LiveData drops the edit silently. setValue must run on
            // the main thread, which holds here because text watchers fire there.
            if ((viewModel) != null) {

                    if ((viewModelDigit4) != null) {
                        viewModelDigit4.setValue(callbackArg_0);
                    }
            }
        }
    };
    /**
     * Writes secondPin's text into digit2, matching the forward binding in executeBindings.
     */
    private InverseBindingListener secondPinListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.digit2
            String callbackArg_0 = TextViewBindingAdapter.getTextString(secondPin);
            // viewModel
            com.prilavik.one.auth.pin.PinViewModel viewModel = AuthScreenBindingImpl.this.viewModel;
            // viewModel.digit2
            final MutableLiveData<String> viewModelDigit2 = (viewModel != null) ? viewModel.getDigit2() : null;



            if ((viewModel) != null) {

                    // Writing digit2 sets bit 0x4 through slot 2, so the next pass rewrites only
                    // secondPin.
                    if ((viewModelDigit2) != null) {
                        viewModelDigit2.setValue(callbackArg_0);
                    }
            }
        }
    };
    /**
     * Writes thirdPin's text into digit3, matching the forward binding in executeBindings.
     */
    private InverseBindingListener thirdPinListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.digit3
            String callbackArg_0 = TextViewBindingAdapter.getTextString(thirdPin);
            // viewModel
            com.prilavik.one.auth.pin.PinViewModel viewModel = AuthScreenBindingImpl.this.viewModel;
            // viewModel.digit3
            final MutableLiveData<String> viewModelDigit3 = (viewModel != null) ? viewModel.getDigit3() : null;



            if ((viewModel) != null) {

                    if ((viewModelDigit3) != null) {
                        // Slot 0 observes digit3, so this write sets 0x1 and the pass refreshes
                        // thirdPin through mask 0x31.
                        viewModelDigit3.setValue(callbackArg_0);
                    }
            }
        }
    };
    /**
     * Starts with every bit set, so hasPendingBindings is true before the constructor's
     * invalidateAll narrows it to 0x20. Every read and write of it happens inside
     * synchronized(this).
     */
    private long mDirtyFlags = -1L;

    public AuthScreenBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 11 is the size of the bindings array: slot 0 is the root, 1 to 4 are the PIN fields, and
        // 5 to 10 come from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private AuthScreenBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Four local observable fields, one for each digit LiveData registered in
        // executeBindings.
        super(bindingComponent, root, 4
            , (com.google.android.material.appbar.AppBarLayout) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[7]
            , (com.prilavik.one.auth.view.ui.PinEditText) bindings[1]
            , (android.widget.ImageView) bindings[10]
            , (com.prilavik.one.auth.view.ui.PinEditText) bindings[4]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (com.prilavik.one.auth.view.ui.PinEditText) bindings[2]
            , (com.prilavik.one.auth.view.ui.PinEditText) bindings[3]
            , (com.prilavik.one.views.ScreenHeader) bindings[6]
            );
        // Clears the binding tags mapBindings used to locate these views, leaving the tags free.
        this.firstPin.setTag(null);
        this.fourthPin.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.secondPin.setTag(null);
        this.thirdPin.setTag(null);
        // Stores this binding on root so it can be looked up from the view; invalidateAll then
        // schedules the first full pass.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x20 is included in every mask in executeBindings, so a full pass refreshes
                // all four fields and re-attaches the text watchers.
                mDirtyFlags = 0x20L;
        }
        // requestRebind only schedules; the views change when executeBindings runs.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the initial -1, means a pass is still owed.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // 20 is the BR id setViewModel passes to notifyPropertyChanged.
        boolean variableSet = true;
        if (20 == variableId) {
            setViewModel((com.prilavik.one.auth.pin.PinViewModel) variable);
        }
        else {
            // Unknown ids return false so callers can see the variable was not handled by this
            // layout.
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(com.prilavik.one.auth.pin.PinViewModel viewModel) {
        // The field is written before the bit is set, so a pass that sees 0x10 also sees the new
        // model. 0x10 is in all four digit masks, so that pass re-registers all four LiveData and
        // rewrites all four fields, but does not re-attach the text watchers.
        this.viewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        // Property listeners hear id 20 changed; requestRebind then schedules the pass.
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot numbers follow the updateLiveDataRegistration calls in executeBindings: 0 digit3,
        // 1 digit4, 2 digit2, 3 digit1.
        switch (localFieldId) {
            case 0 :
                // Slot 0 holds digit3, so this sets bit 0x1, which the thirdPin mask 0x31 reads.
                return onChangeFourthPin((MutableLiveData<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeSecondPin((MutableLiveData<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeThirdPin((MutableLiveData<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeFirstPin((MutableLiveData<java.lang.String>) object, fieldId);
        }
        // No other slot is registered here, so false requests no rebind.
        return false;
    }
    private boolean onChangeFourthPin(MutableLiveData<java.lang.String> FourthPin, int fieldId) {
        // Only fieldId 0 marks the bit; any other id returns false and requests nothing. The same
        // holds in the three handlers below.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeSecondPin(MutableLiveData<java.lang.String> SecondPin, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeThirdPin(MutableLiveData<java.lang.String> ThirdPin, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeFirstPin(MutableLiveData<java.lang.String> FirstPin, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Bits are taken and cleared under the lock, so a change arriving during the pass sets
        // fresh bits for a later pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once into a local so that a setViewModel during the pass cannot mix two models in
        // one pass.
        com.prilavik.one.auth.pin.PinViewModel viewModel = this.viewModel;
        java.lang.String viewModelDigit3 = null;
        java.lang.String viewModelDigit4 = null;
        java.lang.String viewModelDigit2 = null;
        MutableLiveData<java.lang.String> viewModelDigit3AndroidxLifecycleLiveDataString = null;
        java.lang.String viewModelDigit1 = null;
        MutableLiveData<java.lang.String> viewModelDigit4AndroidxLifecycleLiveDataString = null;
        MutableLiveData<java.lang.String> viewModelDigit2AndroidxLifecycleLiveDataString = null;
        MutableLiveData<java.lang.String> viewModelDigit1AndroidxLifecycleLiveDataString = null;

        // 0x3f covers all six bits; when none is set, nothing is read.
        if ((dirtyFlags & 0x3fL) != 0) {


            // Example: digit3 changes, and slot 0 sets 0x1. 0x1 & 0x31 is nonzero while 0x32, 0x34
            // and 0x38 all miss, so only this block runs and only thirdPin is rewritten.
            if ((dirtyFlags & 0x31L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.digit3
                        viewModelDigit3AndroidxLifecycleLiveDataString = viewModel.getDigit3();
                    }
                    // Registering even a null LiveData replaces whatever slot 0 observed before,
                    // so a swapped view model stops feeding the old digit3.
                    updateLiveDataRegistration(0, viewModelDigit3AndroidxLifecycleLiveDataString);


                // With no view model or no LiveData, viewModelDigit3 stays null and thirdPin is
                // given null text.
                if (viewModelDigit3AndroidxLifecycleLiveDataString != null) {
                    // read viewModel.digit3.getValue()
                    viewModelDigit3 = viewModelDigit3AndroidxLifecycleLiveDataString.getValue();
                }
            }
            if ((dirtyFlags & 0x32L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.digit4
                        viewModelDigit4AndroidxLifecycleLiveDataString = viewModel.getDigit4();
                    }
                    updateLiveDataRegistration(1, viewModelDigit4AndroidxLifecycleLiveDataString);


                if (viewModelDigit4AndroidxLifecycleLiveDataString != null) {
                    // read viewModel.digit4.getValue()
                    viewModelDigit4 = viewModelDigit4AndroidxLifecycleLiveDataString.getValue();
                }
            }
            if ((dirtyFlags & 0x34L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.digit2
                        viewModelDigit2AndroidxLifecycleLiveDataString = viewModel.getDigit2();
                    }
                    updateLiveDataRegistration(2, viewModelDigit2AndroidxLifecycleLiveDataString);


                if (viewModelDigit2AndroidxLifecycleLiveDataString != null) {
                    // read viewModel.digit2.getValue()
                    viewModelDigit2 = viewModelDigit2AndroidxLifecycleLiveDataString.getValue();
                }
            }
            if ((dirtyFlags & 0x38L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.digit1
                        viewModelDigit1AndroidxLifecycleLiveDataString = viewModel.getDigit1();
                    }
                    updateLiveDataRegistration(3, viewModelDigit1AndroidxLifecycleLiveDataString);


                if (viewModelDigit1AndroidxLifecycleLiveDataString != null) {
                    // read viewModel.digit1.getValue()
                    viewModelDigit1 = viewModelDigit1AndroidxLifecycleLiveDataString.getValue();
                }
            }
        }
        // Texts are written after all reads. Each setText uses the same mask as its read, so a
        // view is touched only when its value was fetched in this pass.
        if ((dirtyFlags & 0x38L) != 0) {

            TextViewBindingAdapter.setText(this.firstPin, viewModelDigit1);
        }
        // Only invalidateAll sets 0x20 here, so the inverse listeners are attached on a full
        // refresh rather than after each digit change.
        if ((dirtyFlags & 0x20L) != 0) {

            // The before, on and after callbacks are null, so only the inverse listener receives
            // changes.
            TextViewBindingAdapter.setTextWatcher(this.firstPin, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, firstPinListener);
            TextViewBindingAdapter.setTextWatcher(this.fourthPin, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, fourthPinListener);
            TextViewBindingAdapter.setTextWatcher(this.secondPin, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, secondPinListener);
            TextViewBindingAdapter.setTextWatcher(this.thirdPin, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, thirdPinListener);
        }
        // 0x32 holds 0x2 from slot 1, which watches digit4.
        if ((dirtyFlags & 0x32L) != 0) {

            TextViewBindingAdapter.setText(this.fourthPin, viewModelDigit4);
        }
        if ((dirtyFlags & 0x34L) != 0) {

            TextViewBindingAdapter.setText(this.secondPin, viewModelDigit2);
        }
        if ((dirtyFlags & 0x31L) != 0) {

            TextViewBindingAdapter.setText(this.thirdPin, viewModelDigit3);
        }
    }
}
