/*
 * Binds one notification row. Setting the message fills three text views from its subject, message
 * and creation time. A tap on the row goes through an IndexedClickListener back to onItemClick,
 * which passes the current message to the selection handler. Dirty bits 0x1 (handler), 0x2
 * (message) and 0x4 (full rebind) decide what executeBindings refreshes. The handler bit changes
 * no view, because the handler is read only at tap time.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.prilavik.one.R;
import com.prilavik.one.notificationcenter.NotificationCenterMessage;
import com.prilavik.one.notificationcenter.ui.ItemSelectionHandlers.NotificationCenterListener;
import com.prilavik.one.ui.click.IndexedClickListener;

/**
 * Implements ItemClickCallback so the row listener built in the constructor can call back into
 * this binding.
 */
public class NcItemBinding extends NcItemBaseBinding implements IndexedClickListener.ItemClickCallback {
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  private static final SparseIntArray sViewsWithIds;
  private final ConstraintLayout rootLayout;

  private final View.OnClickListener rowClickListener;
  /**
   * Starts at all ones, so hasPendingBindings is true until the constructor's invalidateAll
   * narrows the flags to 0x4.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Views with ids but no expressions take slots 4 to 6 of the seven-slot array.
    sViewsWithIds.put(R.id.nc_icon, 4);
    sViewsWithIds.put(com.prilavik.one.novant.R.id.chevron, 5);
    sViewsWithIds.put(R.id.row_border, 6);
  }

  public NcItemBinding(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
  }

  private NcItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (ImageView) bindings[5]
        , (ImageView) bindings[4]
        , (TextView) bindings[2]
        , (TextView) bindings[1]
        , (View) bindings[6]
        , (TextView) bindings[3]
    );
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.valueText.setTag(null);
    this.detailText.setTag(null);
    this.labelText.setTag(null);
    setRootTag(root);
    // listeners
    rowClickListener = new IndexedClickListener(this, 1);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // 0x4 is in both masks of executeBindings, so a full rebind reattaches the row listener and
      // rewrites all three texts.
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
  public boolean setVariable(int variableId, Object variable) {
    // The ids are the BR ids the setters below pass to notifyPropertyChanged.
    boolean variableSet = true;
    // Any other id returns false; a value of the wrong type throws ClassCastException.
    if (46 == variableId) {
      setSelectionHandler((NotificationCenterListener) variable);
    } else if (43 == variableId) {
      setItemData((NotificationCenterMessage) variable);
    } else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setSelectionHandler(NotificationCenterListener SelectionHandler) {
    this.selectionHandler = SelectionHandler;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(46);
    super.requestRebind();
  }

  @Override
  public void setItemData(NotificationCenterMessage ItemData) {
    this.itemData = ItemData;
    synchronized (this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(43);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized (this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    NotificationCenterListener selectionHandler = this.selectionHandler;
    NotificationCenterMessage itemData = this.itemData;
    java.lang.String itemDataSubject = null;
    java.lang.String itemDataMessage = null;
    java.lang.String itemDataCreated = null;

    // Mask 0x6 matches a new message (0x2) or a full rebind (0x4). Example: setItemData(null) sets
    // 0x2, the getters are skipped, and setText writes null into all three views.
    if ((dirtyFlags & 0x6L) != 0) {

      if (itemData != null) {
        // read itemData.subject
        itemDataSubject = itemData.getSubject();
        // read itemData.message
        itemDataMessage = itemData.getMessage();
        // read itemData.created
        itemDataCreated = itemData.getCreated();
      }
    }
    // Only a full rebind sets the listener; the listener object never changes, so later message
    // changes need not touch it.
    if ((dirtyFlags & 0x4L) != 0) {
      this.rootLayout.setOnClickListener(rowClickListener);
    }
    if ((dirtyFlags & 0x6L) != 0) {
      TextViewBindingAdapter.setText(this.valueText, itemDataMessage);
      TextViewBindingAdapter.setText(this.detailText, itemDataCreated);
      TextViewBindingAdapter.setText(this.labelText, itemDataSubject);
    }
  }

  /**
   * callbackId is ignored because this binding owns a single listener. Handler and message are
   * read at tap time, so the latest setters apply. Without a handler the tap does nothing, and a
   * null message is passed on as null.
   */
  @Override
  public final void onItemClick(int callbackId, View view) {
    // selectionHandler
    NotificationCenterListener selectionHandler = this.selectionHandler;
    // itemData
    NotificationCenterMessage itemData = this.itemData;
    // selectionHandler != null
    boolean selectionHandlerJavaLangObjectNull = false;
    selectionHandlerJavaLangObjectNull = (selectionHandler) != (null);
    if (selectionHandlerJavaLangObjectNull) {
      selectionHandler.onMessageSelected(itemData);
    }
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
