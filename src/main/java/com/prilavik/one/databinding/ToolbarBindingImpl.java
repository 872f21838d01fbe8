/*
 * Binds a title string to the toolbar label and a click listener to the back button. Setters store
 * a value, raise its dirty bit under the lock and request a rebind, and executeBindings clears the
 * bits and updates the label and the button independently. The listener is never set on the button
 * directly: it is wrapped in a single ClickListenerHolder that this binding reuses across rebinds.
 * A null listener removes the button's listener altogether.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

public class ToolbarBindingImpl extends ToolbarBinding2 {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Null because every view is reached through binding tags.
     */
    private static final SparseIntArray sViewsWithIds = null;
    // bit 0: clickListener, bit 1: text, bit 2: full rebind
    private long mDirtyFlags = -1L;

    public ToolbarBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private ToolbarBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 0 is the root view, so the toolbar is the layout root and no separate root field is
        // needed.
        super(bindingComponent, root, 0, (Toolbar) bindings[0], (ImageButton) bindings[1], (TextView) bindings[2]);
        this.toolbar.setTag(null);
        this.backButton.setTag(null);
        this.label.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Full-rebind bit 4 matches both masks (4 & 5 and 4 & 6), so the first pass sets the
            // label and the button listener.
            mDirtyFlags = 4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0L) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 5 routes to the listener setter and id 32 to the text, and other ids return false. A
        // value of the wrong type throws ClassCastException.
        if (5 == variableId) {
            setClickListener((View.OnClickListener) variable);
        }
        else if (32 == variableId) {
            setText((String) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        synchronized (this) {
            mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public void setText(String text) {
        this.text = text;
        synchronized (this) {
            mDirtyFlags |= 2L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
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
            mDirtyFlags = 0;
        }
        View.OnClickListener clickListener = this.clickListener;
        String text = this.text;
        ClickListenerHolder clickListenerHolder = null;

        // Mask 5 is the listener bit plus full rebind. Example: setClickListener(l) gives flags 1,
        // so the holder is created on first use, takes l, and is installed. If the listener is
        // null, the holder is skipped and the button gets null.
        if ((dirtyFlags & 5) != 0) {

                if (clickListener != null) {
                    // Created once and then reused, so the button keeps the same wrapper object
                    // across listener changes.
                    if (listenerHolder == null)
                        listenerHolder = new ClickListenerHolder();
                    clickListenerHolder = listenerHolder.setListener(clickListener);
                }
        }
        if ((dirtyFlags & 5) != 0) {
            this.backButton.setOnClickListener(clickListenerHolder);
        }
        // Mask 6 is the text bit plus full rebind; a call to setText alone (flags 2) leaves the
        // button untouched.
        if ((dirtyFlags & 6) != 0) {
            TextViewBindingAdapter.setText(this.label, text);
        }
    }

    /**
     * Forwards each click to the listener it currently holds.
     */
    public static class ClickListenerHolder implements View.OnClickListener {
        private View.OnClickListener listener;

        public ClickListenerHolder setListener(View.OnClickListener listener1) {
            listener = listener1;
            // Returns null for a null listener, so the caller can install no listener at all.
            return (listener1 == null) ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            listener.onClick(arg0);
        }

    }

    /**
     * Created lazily in executeBindings; it stays null until a non-null listener is first bound.
     */
    private ClickListenerHolder listenerHolder;
}
