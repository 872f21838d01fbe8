/*
 * Declares the views of the search screen (avatar, clear icon, input field, two RecyclerViews and
 * their containers) and two bound variables: SearchFragment click handlers and a SearchViewModel.
 * A subclass provides the abstract setters, which must store the value in the protected field and
 * update the views. The getters only return those fields.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavik.one.search.ui.SearchFragment;
import com.prilavik.one.search.viewmodel.SearchViewModel;

public abstract class SearchListBinding extends ViewDataBinding {

    public final ImageView avatarImage;

    public final RecyclerView channelList;

    public final ImageView clearImage;

    public final FrameLayout progressClearHolder;

    public final EditText searchInput;

    public final RecyclerView recentList;

    public final LinearLayout contentContainer;

    /**
     * Written by the subclass's setClickHandlers; null until set.
     */
    protected SearchFragment.ClickHandlers mClickHandlers;

    /**
     * Written by the subclass's setContactListViewModel; getContactListViewModel returns it as it
     * was last set.
     */
    protected SearchViewModel mContactListViewModel;

    protected SearchListBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, ImageView avatarImage
            , RecyclerView channelList, ImageView clearImage, FrameLayout progressClearHolder, EditText searchInput
            , RecyclerView recentList, LinearLayout contentContainer) {
        super(bindingComponent, root, localFieldCount);
        this.avatarImage = avatarImage;
        this.channelList = channelList;
        this.clearImage = clearImage;
        this.progressClearHolder = progressClearHolder;
        this.searchInput = searchInput;
        this.recentList = recentList;
        this.contentContainer = contentContainer;
    }
    /**
     * The implementation stores the handlers in mClickHandlers and triggers a rebind of the views
     * that use them.
     */
    public abstract void setClickHandlers(SearchFragment.ClickHandlers clickHandlers);

    public SearchFragment.ClickHandlers getClickHandlers() {
        return mClickHandlers;
    }

    public abstract void setContactListViewModel(SearchViewModel contactListViewModel);

    public SearchViewModel getContactListViewModel() {
        return mContactListViewModel;
    }
}
