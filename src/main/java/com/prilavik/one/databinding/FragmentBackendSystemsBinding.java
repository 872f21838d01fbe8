/*
 * Abstract holder for a screen made of an app bar, a header and a RecyclerView. It declares no
 * variables and no inflate helpers; AppBarRecyclerBindingImpl fills these fields by passing the
 * views in the order appBar, backendSystemsList, header.
 */
package com.prilavik.one.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.prilavik.one.views.ScreenHeader;

public abstract class FragmentBackendSystemsBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final RecyclerView backendSystemsList;

  @NonNull
  public final ScreenHeader header;

  protected FragmentBackendSystemsBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appBar, RecyclerView backendSystemsList, ScreenHeader header) {
    // No local fields are observed by the subclass, which passes 0 here.
    super(_bindingComponent, _root, _localFieldCount);
    this.appBar = appBar;
    this.backendSystemsList = backendSystemsList;
    this.header = header;
  }
}
