/*
 * Declares the info row's single bound TextView and its description variable. The variable has an
 * abstract setter and a plain getter over the same protected field. The two static inflate methods
 * give callers a typed binding. The three-argument form uses DataBindingUtil's default component,
 * and both forms inflate chat_conversation_info and cast the result to this type.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.R;

public abstract class ChatConversationInfoBinding extends ViewDataBinding {

    protected String description;

    @NonNull
    public final TextView infoView;

    protected ChatConversationInfoBinding(androidx.databinding.DataBindingComponent _bindingComponent,
                                          View _root, int _localFieldCount
            , TextView infoView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.infoView = infoView;
    }

    public abstract void setDescription(@Nullable String description);

    @Nullable
    public String getDescription() {
        // Returns the last value stored by setDescription. In ChatConversationInfoBindingImpl that
        // value may not be on screen yet, until executeBindings runs.
        return description;
    }

    @NonNull
    public static ChatConversationInfoBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ChatConversationInfoBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup root, boolean attachToRoot, @Nullable androidx.databinding.DataBindingComponent bindingComponent) {
        return (ChatConversationInfoBinding) androidx.databinding.DataBindingUtil.inflate(inflater, R.layout.chat_conversation_info, root, attachToRoot, bindingComponent);
    }
}
