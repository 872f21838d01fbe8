/*
 * Declares the abstract binding for the profile screen: the constructor stores each view it is
 * given in a public final field. The two bindable variables sit in protected fields that the
 * abstract setters are left to assign, and the getters only read them back.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.Barrier;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prilavik.one.profile.view.ui.ProfileFragment.Handlers;
import com.prilavik.one.profile.viewmodels.ProfileViewModel;

/**
 * Base binding for the profile layout. It holds the view references (named after their ids) and
 * the two bindable variables, and a generated subclass supplies setProfileActions and setViewModel.
 */
public abstract class ProfileBinding
extends ViewDataBinding {
    /**
     * Written by the subclass's setProfileActions and returned unchanged by getProfileActions.
     */
    protected Handlers mProfileActions;
    /**
     * Written by the subclass's setViewModel and returned unchanged by getViewModel.
     */
    protected ProfileViewModel mViewModel;
    public final View appbarBackground;
    public final ImageButton back;
    public final ImageFilterView banner;
    public final Barrier barrier;
    public final ImageView callPhone;
    public final RecyclerView cardStream;
    public final View darkener;
    public final TextView description;
    public final LinearLayout descriptionContainer;
    public final Button editButton;
    public final LinearLayout interactions;
    public final ImageView newChat;
    public final TextView noItemsView;
    public final ImageView profile;
    public final SwipeRefreshLayout refresh;
    public final ImageView sendMail;
    public final ImageView settings;
    public final Button subscribeButton;
    public final TextView subtitle;
    public final TextView title;
    public final View toolbarHeight;

    /**
     * Generated subclasses pass views by position, so reordering these parameters silently swaps
     * which view each field holds.
     */
    protected ProfileBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, View appbarBackground, ImageButton back, ImageFilterView banner, Barrier barrier, ImageView callPhone, RecyclerView cardStream, View darkener, TextView description, LinearLayout descriptionContainer, Button editButton, LinearLayout interactions, ImageView newChat, TextView noItemsView, ImageView profile, SwipeRefreshLayout refresh, ImageView sendMail, ImageView settings, Button subscribeButton, TextView subtitle, TextView title, View toolbarHeight) {
        // localFieldCount tells ViewDataBinding how many observable slots the subclass will
        // register.
        super(bindingComponent, root, localFieldCount);
        this.appbarBackground = appbarBackground;
        this.back = back;
        this.banner = banner;
        this.barrier = barrier;
        this.callPhone = callPhone;
        this.cardStream = cardStream;
        this.darkener = darkener;
        this.description = description;
        this.descriptionContainer = descriptionContainer;
        this.editButton = editButton;
        this.interactions = interactions;
        this.newChat = newChat;
        this.noItemsView = noItemsView;
        this.profile = profile;
        this.refresh = refresh;
        this.sendMail = sendMail;
        this.settings = settings;
        this.subscribeButton = subscribeButton;
        this.subtitle = subtitle;
        this.title = title;
        this.toolbarHeight = toolbarHeight;
    }

    /**
     * Abstract, so each subclass decides how storing the handlers marks its bindings dirty.
     */
    public abstract void setProfileActions(Handlers profileActions);

    /**
     * Returns null until a subclass setter assigns the field.
     */
    public Handlers getProfileActions() {
        return mProfileActions;
    }

    /**
     * Abstract, like setProfileActions; the subclass stores the model in mViewModel.
     */
    public abstract void setViewModel(ProfileViewModel viewModel);

    /**
     * Returns null until a subclass setter assigns the field.
     */
    public ProfileViewModel getViewModel() {
        return mViewModel;
    }
}
