/*
 * Declares the message item binding, whose only public member is the included content binding. It
 * also provides typed inflate helpers for the chat_conversation_message_item layout. The
 * constructor registers the content as a contained binding, so the content knows this binding as
 * its container.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.R;

public abstract class ChatConversationMessageItemBinding extends ViewDataBinding {

    @NonNull
    public final ChatConversationMessageContentBinding messageContent;

    protected ChatConversationMessageItemBinding(androidx.databinding.DataBindingComponent _bindingComponent,
                                                 View _root, int _localFieldCount
            , ChatConversationMessageContentBinding messageContent) {
        super(_bindingComponent, _root, _localFieldCount);
        this.messageContent = messageContent;
        // This runs in the base constructor after the field is stored, so every subclass has the
        // link before its own setup.
        setContainedBinding(messageContent);
    }

    @NonNull
    public static ChatConversationMessageItemBinding inflate(@NonNull LayoutInflater inflater,
                                                             @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates to the four-argument form with DataBindingUtil's default component, so both
        // paths inflate and cast the same layout.
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ChatConversationMessageItemBinding inflate(@NonNull LayoutInflater inflater,
                                                             @Nullable ViewGroup root, boolean attachToRoot, @Nullable androidx.databinding.DataBindingComponent bindingComponent) {
        return (ChatConversationMessageItemBinding) androidx.databinding.DataBindingUtil.inflate(inflater, R.layout.chat_conversation_message_item, root, attachToRoot, bindingComponent);
    }
}
