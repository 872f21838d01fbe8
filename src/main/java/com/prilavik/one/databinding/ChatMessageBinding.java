package com.prilavik.one.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.chat.model.ChatChannel;
import com.prilavik.one.chat.view.adapters.ChannelSelectedCallback;

/**
 * Abstract binding for a chat message row with ten views. `message`, `selected`, `highlighted` and
 * the `messageView` callback are left for subclasses to bind.
 */
public abstract class ChatMessageBinding extends ViewDataBinding {
    public final TextView senderName;
    public final ImageView avatar;
    public final ImageView bubble;
    public final TextView time;
    public final TextView status;
    public final ImageView attachment;
    public final TextView text;
    public final View divider;
    public final TextView footer;
    public final ImageView menu;
    protected ChannelSelectedCallback messageView;
    protected ChatChannel message;
    protected boolean selected;
    protected boolean highlighted;

    /**
     * The parameter order sets which view goes to which field, so a subclass must pass the views
     * in this order.
     */
    protected ChatMessageBinding(DataBindingComponent component, View view, int localFieldCount, TextView senderName, ImageView avatar, ImageView bubble, TextView time, TextView status, ImageView attachment, TextView text, View divider, TextView footer, ImageView menu) {
        super(component, view, localFieldCount);
        this.senderName = senderName;
        this.avatar = avatar;
        this.bubble = bubble;
        this.time = time;
        this.status = status;
        this.attachment = attachment;
        this.text = text;
        this.divider = divider;
        this.footer = footer;
        this.menu = menu;
    }

    /**
     * Implementations store the callback and schedule a rebind.
     */
    public abstract void setMessageView(ChannelSelectedCallback messageView);

    public abstract void setMessage(ChatChannel message);

    public abstract void setSelected(boolean selected);

    public abstract void setHighlighted(boolean highlighted);
}
