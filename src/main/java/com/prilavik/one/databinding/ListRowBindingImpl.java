/*
 * Maps a list-row layout with no variables to its four views. Three views are found by id, and the
 * fourth, slot 0, is the root, cast as leftLayout. Because nothing is bound, executeBindings only
 * clears the dirty flags, and hasPendingBindings is true just until that first pass.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.R;

public class ListRowBindingImpl extends ListRowBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.list_row_template, 1);
        sViewsWithIds.put(R.id.applistfieldrowremove, 2);
        sViewsWithIds.put(R.id.row_border, 3);
    }

    private long mDirtyFlags = -1L;

    public ListRowBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Four slots: the root plus the three id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private ListRowBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                // frameLayout
                , (FrameLayout) bindings[2]
                // leftLayout
                , (LinearLayout) bindings[0]
                // rightLayout
                , (LinearLayout) bindings[1]
                // divider
                , (View) bindings[3]
        );
        // initialize
        this.leftLayout.setTag(null);
        setRootTag(root);
        // Sets bit 0, the only flag used, so the binding reports pending work until
        // executeBindings runs once.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Clearing is the whole job, since no view depends on a variable.
            mDirtyFlags = 0;
        }
    }
}
