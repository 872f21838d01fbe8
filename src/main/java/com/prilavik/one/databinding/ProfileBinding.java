package com.prilavik.one.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.Barrier;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prilavik.one.profile.view.ui.ProfileFragment.Handlers;
import com.prilavik.one.profile.viewmodels.ProfileViewModel;

/**
 * Base binding for the profile layout. It holds the view references and the two bindable
 * variables, and a generated subclass supplies setProfileActions and setViewModel.
 */
public abstract class ProfileBinding
extends ViewDataBinding {
    protected Handlers mProfileActions;
    protected ProfileViewModel mViewModel;
    public final ImageFilterView avatarImage;
    public final ImageButton badgeIcon;
    public final ImageView bottomDivider;
    public final LinearLayout cancelButton;
    public final RecyclerView closeButton;
    public final View contentLayout;
    public final LinearLayout contentOverlay;
    public final Button coverImage;
    public final SwipeRefreshLayout editIcon;
    public final TextView emptyStateView;
    public final ImageView footerLayout;
    public final ImageView headerBarrier;
    public final View leftIcon;
    public final TextView nameText;
    public final MotionLayout postsList;
    public final ImageView rightIcon;
    public final ImageView saveButton;
    public final Button statusText;
    public final TextView subtitleText;
    public final TextView titleText;
    public final View animatedContainer;
    public final Barrier bottomDivider2;

    /**
     * The argument order differs from the field order. Generated subclasses pass views by
     * position, so reordering these parameters silently swaps which view each field holds.
     */
    protected ProfileBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, View animatedContainer, ImageButton badgeIcon, ImageFilterView avatarImage, Barrier bottomDivider2, ImageView bottomDivider, RecyclerView closeButton, View contentLayout, TextView emptyStateView, LinearLayout contentOverlay, Button coverImage, LinearLayout cancelButton, ImageView footerLayout, TextView nameText, ImageView headerBarrier, MotionLayout postsList, SwipeRefreshLayout editIcon, ImageView rightIcon, ImageView saveButton, Button statusText, TextView subtitleText, TextView titleText, View leftIcon) {
        // localFieldCount is the number of observable fields that the subclass watches.
        super(bindingComponent, root, localFieldCount);
        this.animatedContainer = animatedContainer;
        this.badgeIcon = badgeIcon;
        this.avatarImage = avatarImage;
        this.bottomDivider2 = bottomDivider2;
        this.bottomDivider = bottomDivider;
        this.closeButton = closeButton;
        this.contentLayout = contentLayout;
        this.emptyStateView = emptyStateView;
        this.contentOverlay = contentOverlay;
        this.coverImage = coverImage;
        this.cancelButton = cancelButton;
        this.footerLayout = footerLayout;
        this.nameText = nameText;
        this.headerBarrier = headerBarrier;
        this.postsList = postsList;
        this.editIcon = editIcon;
        this.rightIcon = rightIcon;
        this.saveButton = saveButton;
        this.statusText = statusText;
        this.subtitleText = subtitleText;
        this.titleText = titleText;
        this.leftIcon = leftIcon;
    }

    public abstract void setProfileActions(Handlers profileActions);

    public abstract void setViewModel(ProfileViewModel viewModel);
}
