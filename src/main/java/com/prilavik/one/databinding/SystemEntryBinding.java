/*
 * Implements the backend-system row. The two setters record the system and the listener. The only
 * view work in executeBindings is attaching one IndexedClickListener to the chevron on a full
 * rebind. A tap on the chevron calls onItemClick, which hands the current system to the presenter.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.R;
import com.prilavik.one.data.BackendSystem;
import com.prilavik.one.preferences.view.adapter.OnSystemSelectedListener;
import com.prilavik.one.ui.click.IndexedClickListener;

public class SystemEntryBinding extends PreferencesSystemEntryBinding implements IndexedClickListener.ItemClickCallback {
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  private static final SparseIntArray sViewsWithIds;
  private final ConstraintLayout rootLayout;

  private final View.OnClickListener rowClickListener;
  /**
   * Bits: 0x1 presenter, 0x2 system, 0x4 full rebind. The flags are all ones until the
   * constructor's invalidateAll sets them to 0x4.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // These three views have ids but no expressions, so they fill slots 2 to 4; slot 1 is the
    // chevron and slot 0 the root.
    sViewsWithIds.put(R.id.system_icon, 2);
    sViewsWithIds.put(R.id.system_name, 3);
    sViewsWithIds.put(R.id.system_status, 4);
  }

  public SystemEntryBinding(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }

  private SystemEntryBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (ImageView) bindings[1]
        , (ImageView) bindings[2]
        , (TextView) bindings[3]
        , (TextView) bindings[4]
    );
    // Only the chevron and the root are found through binding tags, so only their tags are
    // cleared.
    this.chevronView.setTag(null);
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    // listeners
    rowClickListener = new IndexedClickListener(this, 1);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x4L;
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
  public boolean setVariable(int variableId, Object variable)  {
    // The ids are the BR ids the two setters below pass to notifyPropertyChanged.
    boolean variableSet = true;
    // 46 and 2 match the ids that setPresenter and setSystemInfo pass to notifyPropertyChanged;
    // any other id returns false.
    if (46 == variableId) {
      setPresenter((OnSystemSelectedListener) variable);
    }
    else if (2 == variableId) {
      setSystemInfo((BackendSystem) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setPresenter(OnSystemSelectedListener Presenter) {
    this.presenter = Presenter;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(46);
    super.requestRebind();
  }

  @Override
  public void setSystemInfo(BackendSystem SystemInfo) {
    this.systemInfo = SystemInfo;
    synchronized (this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(2);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized (this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    OnSystemSelectedListener presenter = this.presenter;
    BackendSystem systemInfo = this.systemInfo;
    // Setting the presenter or the system changes no view, because both are read only when the
    // chevron is tapped. Example: setSystemInfo sets 0x2, 0x2 & 0x4 is zero, and nothing is
    // touched.
    if ((dirtyFlags & 0x4L) != 0) {
      this.chevronView.setOnClickListener(rowClickListener);
    }
  }

  /**
   * callbackId is ignored. With no presenter the tap is dropped, and a null system is passed on
   * unchanged.
   */
  @Override
  public final void onItemClick(int callbackId, View view) {
    // systemInfo
    BackendSystem systemInfo = this.systemInfo;
    // presenter
    OnSystemSelectedListener presenter = this.presenter;
    // presenter != null
    boolean presenterJavaLangObjectNull = false;
    presenterJavaLangObjectNull = (presenter) != (null);
    if (presenterJavaLangObjectNull) {
      presenter.onSystemSelected(systemInfo);
    }
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
