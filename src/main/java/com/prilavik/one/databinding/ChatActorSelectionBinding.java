/*
 * Declares the typed view handles and the two bound variables for the chat_actor_selection layout:
 * a check box, an actor icon and a name label, plus an actor and a selection callback. Subclasses
 * supply the setters, which record a variable and schedule a rebind. The getters here only return
 * the last stored value. The static inflate methods create the layout through DataBindingUtil and
 * cast the returned binding to this type.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.R;
import com.prilavik.one.chat.model.SelectedChatActor;
import com.prilavik.one.chat.view.adapters.ActorSelectedCallback;

public abstract class ChatActorSelectionBinding extends ViewDataBinding {
    public final CheckBox checkBox;
    public final ImageView actorIcon;
    public final TextView nameText;
    protected ActorSelectedCallback conversation;
    protected SelectedChatActor actor;

    protected ChatActorSelectionBinding(DataBindingComponent component, View view, int localFieldCount, CheckBox checkBox, ImageView actorIcon, TextView nameText) {
        super(component, view, localFieldCount);
        this.checkBox = checkBox;
        this.actorIcon = actorIcon;
        this.nameText = nameText;
    }

    public abstract void setConversation(ActorSelectedCallback conversation);

    public ActorSelectedCallback getConversation() {
        return conversation;
    }

    public abstract void setActor(SelectedChatActor actor);

    public SelectedChatActor getActor() {
        return actor;
    }

    public static ChatActorSelectionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the process-wide default binding component, which is null unless one has been set.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ChatActorSelectionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent component) {
        return (ChatActorSelectionBinding) DataBindingUtil.inflate(inflater, R.layout.chat_actor_selection, root, attachToRoot, component);
    }
}
