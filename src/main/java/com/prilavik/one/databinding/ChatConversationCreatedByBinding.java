/*
 * Declares the two text views of the chat_conversation_created_by layout, label and value, and the
 * two string variables createdAt and createdBy. The concrete subclass implements the setters to
 * store a value and schedule a rebind, and the getters return what was stored. The inflate
 * overloads build the layout through DataBindingUtil and cast the result to this type.
 */
package com.prilavik.one.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.R;

public abstract class ChatConversationCreatedByBinding extends ViewDataBinding {
    public final TextView label;
    public final TextView value;
    protected String createdAt;
    protected String createdBy;

    protected ChatConversationCreatedByBinding(DataBindingComponent component, View view, int localFieldCount, TextView label, TextView value) {
        super(component, view, localFieldCount);
        this.label = label;
        this.value = value;
    }

    public abstract void setCreatedAt(String createdAt);

    public String getCreatedAt() {
        return createdAt;
    }

    public abstract void setCreatedBy(String createdBy);

    public String getCreatedBy() {
        return createdBy;
    }

    public static ChatConversationCreatedByBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Passes on the default binding component, which is null unless one was set.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ChatConversationCreatedByBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent component) {
        return (ChatConversationCreatedByBinding) DataBindingUtil.inflate(inflater, R.layout.chat_conversation_created_by, root, attachToRoot, component);
    }
}
