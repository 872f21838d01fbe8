/*
 * Binds a toolbar with a back button, a title and a next button to five plain variables: a click
 * listener, the showSave, showBack and showSearch flags, and a title. Each setter stores its
 * value, sets one dirty bit, announces the change by id and requests a rebind. executeBindings
 * then takes and clears the bits under the lock and updates only the views whose bits are set. A
 * full rebind uses bit 0x20, which is part of every mask. One reusable wrapper forwards clicks
 * from both buttons to the current listener.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.prilavik.one.R;
import com.prilavik.one.chat.view.adapters.ViewVisibility;

public class ToolbarActionBindingImpl extends ToolbarButtonsBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * All four views are found through binding tags, so no id map is needed.
     */
    private static final SparseIntArray sViewsWithIds = null;
    // listeners
    private ClickListenerWrapper mOldClickListener;
    // dirty flag
    private long mDirtyFlags = -1L;

    public ToolbarActionBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 4 slots: the Toolbar root at 0, back at 1, title at 2, next at 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ToolbarActionBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 observed fields, since every variable is a plain value set through its setter.
        super(bindingComponent, root, 0
            , (Toolbar) bindings[0]
            , (Button) bindings[1]
            , (TextView) bindings[2]
            , (Button) bindings[3]
            );
        // The tags used by mapBindings are cleared from all four views after mapping.
        this.toolbar.setTag(null);
        this.backButton.setTag(null);
        this.titleView.setTag(null);
        this.nextButton.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is in every mask (0x21, 0x24, 0x28, 0x22, 0x30), so one pass refreshes
                // every view.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids 10, 42 and 24 are unboxed with (boolean), so passing null for them throws
        // NullPointerException. An unknown id returns false.
        if (5 == variableId) {
            setClickListener((View.OnClickListener) variable);
        }
        else if (10 == variableId) {
            setShowSave((boolean) variable);
        }
        else if (32 == variableId) {
            setTitle((String) variable);
        }
        else if (42 == variableId) {
            setShowBack((boolean) variable);
        }
        else if (24 == variableId) {
            setShowSearch((boolean) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setClickListener(View.OnClickListener ClickListener) {
        this.clickListener = ClickListener;
        synchronized(this) {
            // Bits: 0x1 clickListener, 0x2 showSave, 0x4 title, 0x8 showBack, 0x10 showSearch.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    @Override
    public void setShowSave(boolean ShowSave) {
        this.showSave = ShowSave;
        synchronized(this) {
            // showSave only drives nextButton's visibility, under mask 0x22.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }
    @Override
    public void setTitle(String Title) {
        this.title = Title;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }
    @Override
    public void setShowBack(boolean ShowBack) {
        this.showBack = ShowBack;
        synchronized(this) {
            // showBack only drives nextButton's enabled state, under mask 0x28.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(42);
        super.requestRebind();
    }
    @Override
    public void setShowSearch(boolean ShowSearch) {
        this.showSearch = ShowSearch;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(24);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The mask is copied and reset under the lock so a setter that runs during the pass leads
        // to another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // All five variables are read once, so this pass works from one consistent set of values.
        View.OnClickListener viewModelClickListener = this.clickListener;
        boolean viewModelShowSave = this.showSave;
        String viewModelTitle = this.title;
        boolean viewModelShowBack = this.showBack;
        boolean viewModelShowSearch = this.showSearch;
        String viewModelShowSaveViewModelShowSearchAndroidRTypeStringNextTextAndroidRTypeStringDoneText = null;
        ClickListenerWrapper viewModelClickListenerAndroidViewViewOnClickListener = null;

        // 0x21 is the listener bit or a full rebind.
        if ((dirtyFlags & 0x21L) != 0) {

                // With a null listener the wrapper local stays null, and both buttons then get a
                // null listener, which removes their clicks.
                if (viewModelClickListener != null) {
                    // read viewModel.clickListener::onClick
                    viewModelClickListenerAndroidViewViewOnClickListener = (((mOldClickListener == null) ? (mOldClickListener = new ClickListenerWrapper()) : mOldClickListener).setValue(viewModelClickListener));
                }
        }
        // The next button label depends only on showSearch (0x10) and never on showSave,
        // despite the variable's name. When showSearch is true it reads next_text, otherwise
        // done_text.
        if ((dirtyFlags & 0x30L) != 0) {
        if((dirtyFlags& 0x30L) != 0) {
                if(viewModelShowSearch) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
        }


                if (viewModelShowSearch) {
                        viewModelShowSaveViewModelShowSearchAndroidRTypeStringNextTextAndroidRTypeStringDoneText = this.nextButton.getResources().getString(R.string.next_text);
                }
                else {
                        viewModelShowSaveViewModelShowSearchAndroidRTypeStringNextTextAndroidRTypeStringDoneText = this.nextButton.getResources().getString(R.string.done_text);
                }
        }
        // The same wrapper is set on both buttons, so the listener tells them apart only by the
        // view passed to onClick.
        if ((dirtyFlags & 0x21L) != 0) {

            this.backButton.setOnClickListener(viewModelClickListenerAndroidViewViewOnClickListener);
            this.nextButton.setOnClickListener(viewModelClickListenerAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0x24L) != 0) {

            // The title string may be null and is passed to setText as is.
            TextViewBindingAdapter.setText(this.titleView, viewModelTitle);
        }
        if ((dirtyFlags & 0x28L) != 0) {

            // The next button's enabled state follows showBack, while its visibility follows
            // showSave.
            this.nextButton.setEnabled(viewModelShowBack);
        }
        if ((dirtyFlags & 0x30L) != 0) {

            // The label was chosen above from showSearch; for example, showSearch false gives
            // done_text.
            TextViewBindingAdapter.setText(this.nextButton, viewModelShowSaveViewModelShowSearchAndroidRTypeStringNextTextAndroidRTypeStringDoneText);
        }
        if ((dirtyFlags & 0x22L) != 0) {

            // nextButton's visibility follows showSave, passed to ViewVisibility as a boolean.
            ViewVisibility.setVisibility(this.nextButton, viewModelShowSave);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No field is registered, so no field change marks this binding dirty.
        return false;
    }

    // callback impls
    public static class ClickListenerWrapper implements View.OnClickListener {

        private View.OnClickListener value;
        /**
         * Returns null for a null listener so no wrapper gets attached; otherwise the same object
         * is reused and only its target changes.
         */
        public ClickListenerWrapper setValue(View.OnClickListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View arg0) {
            // Forwards the click unchanged, with the clicked button as the argument, to the
            // listener from the last setValue.
            this.value.onClick(arg0); 
        }
    }
}
