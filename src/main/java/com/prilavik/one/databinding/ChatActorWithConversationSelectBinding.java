/*
 * Holds the view handles and bound variables for the chat_actor_with_conversation_select layout.
 * The views are an actor icon, a name label and a check icon, driven by an actor, a selected flag
 * and a selection callback. Concrete subclasses implement the setters, which store a value and
 * schedule a rebind; the getters only return what was stored. The inflate overloads build the
 * layout through DataBindingUtil and cast the result to this type.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.R;
import com.prilavik.one.chat.model.SelectedChatActor;
import com.prilavik.one.chat.view.adapters.ActorSelectedCallback;

public abstract class ChatActorWithConversationSelectBinding extends ViewDataBinding {
    public final ImageView actorIcon;
    public final TextView name;
    public final ImageView checkIcon;
    protected ActorSelectedCallback conversation;
    /**
     * Primitive, so it reads false until setSelected is called.
     */
    protected boolean selected;
    protected SelectedChatActor actor;

    protected ChatActorWithConversationSelectBinding(DataBindingComponent component, View view, int localFieldCount, ImageView actorIcon, TextView name, ImageView checkIcon) {
        super(component, view, localFieldCount);
        this.actorIcon = actorIcon;
        this.name = name;
        this.checkIcon = checkIcon;
    }

    public abstract void setConversation(ActorSelectedCallback conversation);

    public ActorSelectedCallback getConversation() {
        return conversation;
    }

    public abstract void setSelected(boolean selected);

    public boolean isSelected() {
        return selected;
    }

    public abstract void setActor(SelectedChatActor actor);

    public SelectedChatActor getActor() {
        return actor;
    }

    public static ChatActorWithConversationSelectBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Delegates with the default binding component, which is null unless one has been set.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ChatActorWithConversationSelectBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent component) {
        return (ChatActorWithConversationSelectBinding) DataBindingUtil.inflate(inflater, R.layout.chat_actor_with_conversation_select, root, attachToRoot, component);
    }
}
