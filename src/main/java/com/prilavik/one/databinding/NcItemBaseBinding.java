/*
 * Holds the six views of a notification-centre row and its two variables: the message shown and
 * the handler told about a selection. Subclasses implement the setters and push the message fields
 * into the views.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.notificationcenter.NotificationCenterMessage;
import com.prilavik.one.notificationcenter.ui.ItemSelectionHandlers;

public abstract class NcItemBaseBinding extends ViewDataBinding {

    public final ImageView chevronView;
    public final ImageView iconView;
    public final TextView valueText;
    public final TextView detailText;
    public final View borderView;
    public final TextView labelText;
    /**
     * Both stay null until the subclass setters run; only itemData has a getter here.
     */
    protected ItemSelectionHandlers.NotificationCenterListener selectionHandler;
    protected NotificationCenterMessage itemData;

    /**
     * The view arguments are stored as given, so the subclass decides which inflated view fills
     * each slot.
     */
    protected NcItemBaseBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
                                ImageView chevronView, ImageView iconView, TextView valueText, TextView detailText, View borderView, TextView labelText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.chevronView = chevronView;
        this.iconView = iconView;
        this.valueText = valueText;
        this.detailText = detailText;
        this.borderView = borderView;
        this.labelText = labelText;
    }

    public abstract void setSelectionHandler(ItemSelectionHandlers.NotificationCenterListener selectionHandler);

    public NotificationCenterMessage getItemData() {
        return itemData;
    }

    public abstract void setItemData(NotificationCenterMessage itemData);
}
