/*
 * Puts the timestamp string into the TextView. setTimestamp stores it, sets dirty bit 0x1 and
 * requests a rebind; invalidateAll sets 0x2; and executeBindings applies the text when either bit
 * is present. The bits are read and cleared under the lock, so later changes schedule another
 * pass.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

public class TimestampBindingImpl extends TimestampBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  private static final SparseIntArray sViewsWithIds = null;
  // dirty flag
  private long mDirtyFlags = -1L;
  // views
  @NonNull
  private final android.widget.FrameLayout rootLayout;

  public TimestampBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // There are two slots, the root FrameLayout at 0 and the timestamp view at 1. No id table is
    // given because mapBindings finds both through their binding tags.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }
  private TimestampBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (android.widget.TextView) bindings[1]
        );
    this.rootLayout = (android.widget.FrameLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.timestampView.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x2L;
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
    // Any other id returns false, which tells the caller the variable does not belong to this
    // layout.
    if (40 == variableId) {
      setTimestamp((String) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setTimestamp(@Nullable String Timestamp) {
    this.timestamp = Timestamp;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(40);
    // The rebind is only scheduled, so several calls before the next frame collapse into one text
    // update.
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String timestamp = this.timestamp;

    if ((dirtyFlags & 0x3L) != 0) {
        // Example: after setTimestamp the flags are 0x1, or 0x3 if the first pass is still
        // pending. Either value masked with 0x3 is nonzero, so the text is set.
        TextViewBindingAdapter.setText(this.timestampView, timestamp);
    }
  }
}
