/*
 * Binds a layout made of an app bar, a header and a RecyclerView, and exposes these views through
 * the fields of FragmentBackendSystemsBinding. The layout declares no variables and no observable
 * fields, so the dirty flag only records that a full rebind is pending, and executeBindings just
 * clears it. The static id table gives each view its slot in the array that mapBindings fills, and
 * the private constructor casts those slots into the base fields.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.novant.R;

public class AppBarRecyclerBindingImpl extends FragmentBackendSystemsBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    // Slot 0 is kept for the root layout, which is read below. mapBindings is asked for 4 slots,
    // one more than the highest slot in this table.
    sViewsWithIds.put(R.id.appbar, 1);
    sViewsWithIds.put(R.id.toolbar, 2);
    sViewsWithIds.put(com.prilavik.one.R.id.backend_systems_list, 3);
  }
  // dirty flag
  private long mDirtyFlags = -1L;
  // views
  @NonNull
  private final android.widget.LinearLayout rootLayout;

  public AppBarRecyclerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private AppBarRecyclerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Argument order follows the base constructor (appBar, backendSystemsList, header), not the
    // slot numbers.
    super(bindingComponent, root, 0
        , (com.google.android.material.appbar.AppBarLayout) bindings[1]
        , (androidx.recyclerview.widget.RecyclerView) bindings[3]
        , (com.prilavik.one.views.ScreenHeader) bindings[2]
        );
    this.rootLayout = (android.widget.LinearLayout) bindings[0];
    // The tag is cleared once the root view is captured, and setRootTag then attaches this binding
    // to the root.
    this.rootLayout.setTag(null);
    setRootTag(root);
    // Marks everything dirty, so the first pass runs executeBindings once; here that pass only
    // clears the flag.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x1 is the only flag and means "rebind everything". It is assigned rather than ORed
        // because a full invalidate replaces any finer state.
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
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // The layout declares no variables.
    boolean variableSet = true;
    // Every id is reported as accepted, and nothing is stored.
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // The flags are read and cleared under the lock, so a flag set after this point causes
      // another pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
  }
}
