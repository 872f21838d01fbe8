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

/**
 * Binding base for the search screen. It exposes views with ids and two variables that the
 * subclass implements setters for.
 */
public abstract class SearchListBinding extends ViewDataBinding {

    public final ImageView avatarImage;

    public final RecyclerView searchResultsList;

    public final ImageView clearImage;

    public final FrameLayout emptyStateContainer;

    public final EditText searchInput;

    public final RecyclerView recentList;

    public final LinearLayout contentContainer;

    /**
     * Despite its name, this holds the fragment's click handlers, not a view model.
     */
    protected SearchFragment.ClickHandlers mContactSearchViewModel;

    protected SearchViewModel mContactListViewModel;

    protected SearchListBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, ImageView avatarImage
            , RecyclerView searchResultsList, ImageView clearImage, FrameLayout emptyStateContainer, EditText searchInput
            , RecyclerView recentList, LinearLayout contentContainer) {
        super(bindingComponent, root, localFieldCount);
        this.avatarImage = avatarImage;
        this.searchResultsList = searchResultsList;
        this.clearImage = clearImage;
        this.emptyStateContainer = emptyStateContainer;
        this.searchInput = searchInput;
        this.recentList = recentList;
        this.contentContainer = contentContainer;
    }
    /**
     * Setters are abstract so that the generated subclass can mark its dirty bits and request a
     * rebind.
     */
    public abstract void setContactSearchViewModel(SearchFragment.ClickHandlers contactSearchViewModel);

    public abstract void setContactListViewModel(SearchViewModel contactListViewModel);
}
