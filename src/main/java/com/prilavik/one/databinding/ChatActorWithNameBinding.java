/*
 * Declares the view handles for the chat_actor_with_name layout (actor icon, name label and a
 * second icon) and the single bound actor. The concrete subclass implements setActor to store the
 * value and schedule a rebind, and getActor returns what was stored. The inflate overloads create
 * the layout through DataBindingUtil and cast the result to this type.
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

public abstract class ChatActorWithNameBinding extends ViewDataBinding {
    public final ImageView actorIcon;
    public final TextView name;
    public final ImageView icon;
    protected SelectedChatActor actor;

    protected ChatActorWithNameBinding(DataBindingComponent component, View view, int localFieldCount, ImageView actorIcon, TextView name, ImageView icon) {
        super(component, view, localFieldCount);
        this.actorIcon = actorIcon;
        this.name = name;
        this.icon = icon;
    }

    public abstract void setActor(SelectedChatActor actor);

    public SelectedChatActor getActor() {
        return this.actor;
    }

    public static ChatActorWithNameBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component, which is null unless one has been registered.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ChatActorWithNameBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent component) {
        return (ChatActorWithNameBinding) DataBindingUtil.inflate(inflater, R.layout.chat_actor_with_name, root, attachToRoot, component);
    }
}
