/*
 * Pushes six screen values into an included toolbar binding and a progress bar. Each setter stores
 * its value, ORs a bit into mDirtyFlags (0x2 for the click listener through 0x40 for
 * showNavigation) and requests a rebind. executeBindings then forwards only the values whose bit,
 * or the full-refresh bit 0x80, is set, and finally runs the toolbar's own pending bindings.
 * invalidateAll, hasPendingBindings and setLifecycleOwner each reach into the toolbar binding as
 * well, so parent and child stay in step.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.prilavik.one.R;

public class ChatActorManagementBindingImpl extends ChatActorManagementBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Four slots: index 2 receives the included toolbar layout from root index 0, index 3 is
        // the group name view found by id, and index 1 is the progress bar.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(0, new String[]{"actionbar_chat_actor_management"}, new int[]{2}, new int[]{R.layout.actionbar_chat_actor_management});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.group_name, 3);
    }
    /**
     * All bits are set until the constructor's invalidateAll replaces them with 0x80.
     */
    private long mDirtyFlags = -1L;
    // views
    private final LinearLayout rootLayout;

    public ChatActorManagementBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ChatActorManagementBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observable slot, used for the included toolbar binding.
        super(bindingComponent, root, 1
            , (com.prilavik.one.databinding.ToolbarButtonsBinding) bindings[2]
            , (android.widget.ProgressBar) bindings[1]
            , (android.widget.EditText) bindings[3]
            );
        this.progressBar.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assignment replaces the old flags rather than adding to them. Bit 0x80 is
                // part of every mask in executeBindings, so all views are rewritten.
                mDirtyFlags = 0x80L;
        }
        // The included binding keeps its own flags, so it needs its own invalidate.
        actionBar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A pending change in the toolbar alone still counts as pending here.
        if (actionBar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids are compared one by one. For the boolean variables, a null argument throws
        // NullPointerException when unboxed.
        if (5 == variableId) {
            setClickListener((android.view.View.OnClickListener) variable);
        }
        else if (16 == variableId) {
            setShowProgress((boolean) variable);
        }
        else if (10 == variableId) {
            setShowSearch((boolean) variable);
        }
        else if (32 == variableId) {
            setTitle((java.lang.String) variable);
        }
        else if (42 == variableId) {
            setShowHomeButton((boolean) variable);
        }
        else if (24 == variableId) {
            setShowNavigation((boolean) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwarding lets the toolbar observe LiveData with the same owner as this screen.
        actionBar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeActionBar((com.prilavik.one.databinding.ToolbarButtonsBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeActionBar(ToolbarButtonsBinding ActionBar, int fieldId) {
        switch (fieldId) {
            // Sets 0x1 and returns true, which schedules a pass of this binding; that pass always
            // ends in executeBindingsOn for the toolbar.
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void setClickListener(android.view.View.OnClickListener clickListener) {
        // Every setter follows the same steps: store the value, mark its bit, notify by the id
        // that setVariable maps, then schedule a pass.
        this.clickListener = clickListener;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    @Override
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }
    @Override
    public void setShowSearch(boolean showSearch) {
        this.showSearch = showSearch;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }
    @Override
    public void setTitle(java.lang.String title) {
        this.title = title;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }
    @Override
    public void setShowHomeButton(boolean showHomeButton) {
        this.showHomeButton = showHomeButton;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(42);
        super.requestRebind();
    }
    @Override
    public void setShowNavigation(boolean showNavigation) {
        this.showNavigation = showNavigation;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(24);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are taken and cleared under the lock before the fields are read, so a setter
        // racing the pass marks a new bit and is applied again on the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.view.View.OnClickListener clickListener = this.clickListener;
        boolean showProgress = this.showProgress;
        boolean showSearch = this.showSearch;
        java.lang.String title = this.title;
        boolean showHomeButton = this.showHomeButton;
        boolean showNavigation = this.showNavigation;

        // Example: setClickListener alone leaves 0x2. 0x2 & 0x82 is nonzero but every other mask
        // misses, so only the listener is pushed.
        if ((dirtyFlags & 0x82L) != 0) {
            this.actionBar.setClickListener(clickListener);
        }
        if ((dirtyFlags & 0xc0L) != 0) {
            this.actionBar.setShowSearch(showNavigation);
        }
        if ((dirtyFlags & 0x88L) != 0) {
            this.actionBar.setShowSave(showSearch);
        }
        if ((dirtyFlags & 0xa0L) != 0) {
            this.actionBar.setShowBack(showHomeButton);
        }
        if ((dirtyFlags & 0x90L) != 0) {
            this.actionBar.setTitle(title);
        }
        // 0x84 pairs showProgress's bit with the full-refresh bit.
        if ((dirtyFlags & 0x84L) != 0) {
            com.prilavik.one.chat.view.adapters.ViewVisibility.setVisibility(this.progressBar, showProgress);
        }
        // Runs last so the toolbar applies, in this same pass, the values its setters just
        // received.
        executeBindingsOn(actionBar);
    }
}
