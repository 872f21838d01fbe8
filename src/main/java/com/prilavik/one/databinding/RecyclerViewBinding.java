/*
 * Exposes the RecyclerView and title TextView of a list layout, with no bound variables; the
 * subclass passes both views in from the inflated layout.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewBinding extends ViewDataBinding {
  public final RecyclerView recyclerView;

  public final TextView title;

  protected RecyclerViewBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, RecyclerView recyclerView, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recyclerView = recyclerView;
    this.title = title;
  }
}
