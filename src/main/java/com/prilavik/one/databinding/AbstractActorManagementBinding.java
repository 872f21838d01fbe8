/*
 * Declares the views and bindable state for a screen with an actor list, a search box with its own
 * result list, a progress bar and an included toolbar binding. A subclass implements each abstract
 * setter to store the value in the matching protected field and schedule a rebind. The getters
 * only read those fields back, so they return null or false until the first set.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractActorManagementBinding extends ViewDataBinding {

    public final ToolbarButtonsBinding actionBar;
    public final RecyclerView chatActorList;
    public final RecyclerView chatActorSearchResult;
    public final ProgressBar progressBar;
    public final FrameLayout searchContainer;
    public final ImageButton closeButton;
    public final EditText searchText;
    /**
     * Written by the subclass setters, then read by the getters below and by the subclass when it
     * applies bindings.
     */
    protected View.OnClickListener actionClickListener;
    protected boolean loading;
    protected boolean searchVisible;
    protected String query;
    protected boolean emptyListVisible;
    protected boolean showInvite;

    protected AbstractActorManagementBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, int localFieldCount
        , ToolbarButtonsBinding ActionBar
        , RecyclerView ChatActorList
        , RecyclerView ChatActorSearchResult
        , ProgressBar ProgressBar
        , FrameLayout SearchContainer
        , ImageButton CloseButton
        , EditText SearchText
    ) {
        super(bindingComponent , root, localFieldCount);
        this.actionBar = ActionBar;
        // Marks the included toolbar binding as contained in this one, so its rebind requests are
        // routed through this binding instead of running on their own.
        setContainedBinding(this.actionBar);
        this.chatActorList = ChatActorList;
        this.chatActorSearchResult = ChatActorSearchResult;
        this.progressBar = ProgressBar;
        this.searchContainer = SearchContainer;
        this.closeButton = CloseButton;
        this.searchText = SearchText;
    }

    /**
     * In the subclass each setter stores the value, sets its dirty bit and requests a rebind, so
     * the matching getter can return the new value before the views have caught up.
     */
    public abstract void setActionClickListener(View.OnClickListener ActionClickListener);

    public View.OnClickListener getActionClickListener() {
        return actionClickListener;
    }

    public abstract void setLoading(boolean Loading);

    public boolean getLoading() {
        return loading;
    }

    public abstract void setSearchVisible(boolean SearchVisible);

    public boolean getSearchVisible() {
        return searchVisible;
    }

    public abstract void setQuery(String Query);

    public String getQuery() {
        return query;
    }

    public abstract void setEmptyListVisible(boolean EmptyListVisible);

    public boolean getEmptyListVisible() {
        return emptyListVisible;
    }

    public abstract void setShowInvite(boolean ShowInvite);

    public boolean getShowInvite() {
        return showInvite;
    }

}
