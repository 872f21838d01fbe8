/*
 * Binds the push settings layout while declaring no variables and observing nothing. The
 * constructor maps the root and seven id'd views into the bindings array, clears the root's tag
 * and schedules one bind. That bind only clears the dirty flags, so the views are left for other
 * code to fill and wire.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.prilavik.one.novant.R;
import com.prilavik.one.views.ScreenHeader;

public class PushSettingsBindingImpl extends FragmentPushSettingsBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Each id maps to a slot from 1 to 7; slot 0 is the root LinearLayout. The ids come from
        // two R classes, as written.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appbar, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(com.prilavik.one.R.id.sw_push, 3);
        sViewsWithIds.put(com.prilavik.one.R.id.sw_push_comment, 4);
        sViewsWithIds.put(com.prilavik.one.R.id.sw_push_chat, 5);
        sViewsWithIds.put(com.prilavik.one.R.id.push_mention, 6);
        sViewsWithIds.put(com.prilavik.one.R.id.push_disabled, 7);
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    // views
    private final LinearLayout rootLayout;

    public PushSettingsBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 8 slots hold the root plus the seven id'd views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private PushSettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 observed fields, since there is no LiveData or observable variable to watch.
        super(bindingComponent, root, 0
            , (AppBarLayout) bindings[1]
            , (TextView) bindings[7]
            , (Switch) bindings[6]
            , (Switch) bindings[3]
            , (Switch) bindings[5]
            , (Switch) bindings[4]
            , (ScreenHeader) bindings[2]
            );
        this.rootLayout = (LinearLayout) bindings[0];
        // The root's binding tag is cleared once mapping has found it.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x1 only makes hasPendingBindings report true until the first pass runs.
                mDirtyFlags = 0x1L;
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
    public boolean setVariable(int variableId, Object variable)  {
        // The layout declares no variables.
        boolean variableSet = true;
        // Returns true whatever the id, and the value is ignored.
        return variableSet;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Resetting the flags is the whole pass, so after the first bind hasPendingBindings
            // returns false.
            mDirtyFlags = 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No field is registered, so no change can mark this binding dirty.
        return false;
    }
}
