/*
 * Exposes four views of a list row (a frame, left and right linear layouts, and a divider) with no
 * bound variables; the concrete subclass supplies them from the inflated layout.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class ListRowBinding extends ViewDataBinding {
  public final FrameLayout frameLayout;

  public final LinearLayout leftLayout;

  public final LinearLayout rightLayout;

  public final View divider;

  protected ListRowBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, FrameLayout frameLayout, LinearLayout leftLayout,
      LinearLayout rightLayout, View divider) {
    super(_bindingComponent, _root, _localFieldCount);
    this.frameLayout = frameLayout;
    this.leftLayout = leftLayout;
    this.rightLayout = rightLayout;
    this.divider = divider;
  }
}
