/*
 * Holds five view handles of a conversation row (title, icon, last-message text, footer and menu)
 * and four bound variables: a channel, a selection callback, and selected and highlighted flags.
 * Each getter returns the value last stored by the subclass setter. Unlike most bindings here, it
 * has no inflate helpers.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.chat.model.ChatChannel;
import com.prilavik.one.chat.view.adapters.ChannelSelectedCallback;

/**
 * Abstract binding for a conversation row with five views. `message`, `selected`, `highlighted` and
 * the `selectedCallback` are left for subclasses to bind.
 */
public abstract class ChatMessageBinding extends ViewDataBinding {
    public final TextView channelTitle;
    public final ImageView chatIcon;
    public final TextView lastMessage;
    public final TextView footer;
    public final ImageView menu;
    protected ChannelSelectedCallback selectedCallback;
    protected ChatChannel message;
    /**
     * Primitive, so it reads false until setSelected runs; the same holds for highlighted.
     */
    protected boolean selected;
    protected boolean highlighted;

    protected ChatMessageBinding(DataBindingComponent component, View view, int localFieldCount, TextView channelTitle, ImageView chatIcon, TextView lastMessage, TextView footer, ImageView menu) {
        super(component, view, localFieldCount);
        this.channelTitle = channelTitle;
        this.chatIcon = chatIcon;
        this.lastMessage = lastMessage;
        this.footer = footer;
        this.menu = menu;
    }

    public abstract void setSelectedCallback(ChannelSelectedCallback selectedCallback);

    public ChannelSelectedCallback getSelectedCallback() {
        return selectedCallback;
    }

    public abstract void setMessage(ChatChannel message);

    public ChatChannel getMessage() {
        return message;
    }

    public abstract void setSelected(boolean selected);

    public boolean isSelected() {
        return selected;
    }

    public abstract void setHighlighted(boolean highlighted);

    public boolean isHighlighted() {
        return highlighted;
    }
}
