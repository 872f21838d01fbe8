/*
 * Writes two strings into a label/value pair: createdBy goes to the label and createdAt to the
 * value. Each setter stores its string, raises its own dirty bit under the lock and requests a
 * rebind. executeBindings then updates only the text view whose string changed, or both on a full
 * rebind. No listeners are involved.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

public class ChatConversationCreatedByBindingImpl extends ChatConversationCreatedByBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Null because no view is located by id; mapBindings finds all three views through binding
     * tags.
     */
    private static final SparseIntArray sViewsWithIds = null;
    private final LinearLayout rootLayout;
    // bit 0: createdAt, bit 1: createdBy, bit 2: full rebind
    private long mDirtyFlags = -1L;

    public ChatConversationCreatedByBindingImpl(DataBindingComponent component, View view) {
        // Three slots: the root layout, the label and the value.
        this(component, view, mapBindings(component, view, 3, sIncludes, sViewsWithIds));
    }

    private ChatConversationCreatedByBindingImpl(DataBindingComponent component, View view, Object[] bindings) {
        super(component, view, 0, (TextView) bindings[1], (TextView) bindings[2]);
        this.label.setTag(null);
        this.value.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 2 is in both masks (4 & 6 and 4 & 5), so the first pass sets both texts.
            mDirtyFlags = 4;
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 31 routes to setCreatedAt and id 3 to setCreatedBy, and anything else returns false.
        // A value that is not a String throws ClassCastException.
        if (31 == variableId) {
            setCreatedAt((String) variable);
        }
        else if (3 == variableId) {
            setCreatedBy((String) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void setCreatedAt(String CreatedAt) {
        this.createdAt = CreatedAt;
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(31);
        super.requestRebind();
    }

    @Override
    public void setCreatedBy(String CreatedBy) {
        this.createdBy = CreatedBy;
        synchronized (this) {
            mDirtyFlags |= 2;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String createdAt = this.createdAt;
        String createdBy = this.createdBy;

        // Mask 6 is the createdBy bit plus full rebind. Example: a call to setCreatedAt alone
        // gives flags 1; 1 & 6 is 0, so the label is skipped, while 1 & 5 is 1, so the value is
        // rewritten. A null string is handed to the adapter as is.
        if ((dirtyFlags & 6) != 0) {

            TextViewBindingAdapter.setText(this.label, createdBy);
        }
        if ((dirtyFlags & 5) != 0) {

            TextViewBindingAdapter.setText(this.value, createdAt);
        }
    }
}
