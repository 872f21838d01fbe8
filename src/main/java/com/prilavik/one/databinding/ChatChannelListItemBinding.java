/*
 * Data-binding class for a conversation row. Each setter stores its value, sets its dirty bit and
 * asks for a rebind. executeBindings later takes and clears the bits under the lock and refreshes
 * only the views whose inputs changed. The constructor maps the row's views into slots and calls
 * invalidateAll, so the first pass fills every view and installs the row's click listener.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.prilavik.one.R;
import com.prilavik.one.chat.model.ChatChannel;
import com.prilavik.one.chat.view.adapters.ChannelSelectedCallback;
import com.prilavik.one.chat.view.adapters.ViewVisibility;
import com.prilavik.one.utils.StringUtils;

/**
 * Binds a conversation row (chat_channel_list_item). Dirty bits: 0x1 selectedCallback, 0x2 message,
 * 0x4 selected, 0x8 highlighted, 0x10 full rebind. A tap on the row hands the conversation to
 * selectedCallback.
 */
public class ChatChannelListItemBinding extends ChatMessageBinding implements View.OnClickListener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to the slot index that the private constructor casts out of the bindings
     * array.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slot 0 is the root; the five views are found by id into slots 1 to 5.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.chat_icon, 1);
        sViewsWithIds.put(R.id.channel_title, 2);
        sViewsWithIds.put(R.id.footer, 3);
        sViewsWithIds.put(R.id.last_message, 4);
        sViewsWithIds.put(R.id.menu, 5);
    }
    // views
    @NonNull
    private final ConstraintLayout rootLayout;
    // dirty flag
    private long mDirtyFlags = -1L;

    public ChatChannelListItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: the root plus the five ids in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private ChatChannelListItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[2]
            , (ImageView) bindings[1]
            , (TextView) bindings[4]
            , (TextView) bindings[3]
            , (ImageView) bindings[5]
            );
        this.rootLayout = (ConstraintLayout) bindings[0];
        // The root's tag is cleared so that setRootTag can attach this binding to it.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // This assigns the bit rather than ORing it; every block in executeBindings tests
            // 0x10, so the next pass redoes everything anyway.
            mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit still set, including the initial -1, means a bind pass is due.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Unknown ids return false so the caller can tell this layout has no such variable; a
        // wrong value type fails the cast with ClassCastException.
        if (6 == variableId) {
            setSelectedCallback((ChannelSelectedCallback) variable);
        }
        else if (41 == variableId) {
            setMessage((ChatChannel) variable);
        }
        else if (34 == variableId) {
            setSelected((boolean) variable);
        }
        else if (35 == variableId) {
            setHighlighted((boolean) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setSelectedCallback(@Nullable ChannelSelectedCallback SelectedCallback) {
        this.selectedCallback = SelectedCallback;
        synchronized(this) {
            // The bit is set under the same lock that executeBindings uses to read and clear, so a
            // set made during a pass is kept for the next pass.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void setMessage(@Nullable ChatChannel Message) {
        this.message = Message;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(41);
        super.requestRebind();
    }

    @Override
    public void setSelected(boolean Selected) {
        this.selected = Selected;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(34);
        super.requestRebind();
    }

    @Override
    public void setHighlighted(boolean Highlighted) {
        this.highlighted = Highlighted;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(35);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No bound value is observable, so a field change never causes a rebind here.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and cleared in one step; setters that run after this point mark
            // a new pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ChatChannel message = this.message;
        boolean selected = this.selected;
        boolean highlighted = this.highlighted;
        String messageTitle = null;
        String footerText = null;

        // 0x12 is message or full rebind. After only setMessage the flags are 0x2, so this block
        // runs, while 0x2 & 0x14 and 0x2 & 0x18 are zero and the other blocks are skipped.
        if ((dirtyFlags & 0x12L) != 0) {
            // With no message, both texts are set to null, which clears anything shown by a
            // conversation this recycled row held before.
            if (message != null) {
                messageTitle = message.getTitle();
                // The footer gives the unread count of an unread conversation, else the time of its
                // last activity.
                footerText = message.isUnread() ? String.valueOf(message.getUnreadMessages())
                        : StringUtils.formatDate(message.getLastActivityDate(), "g");
            }
            TextViewBindingAdapter.setText(this.channelTitle, messageTitle);
            TextViewBindingAdapter.setText(this.footer, footerText);
        }
        // menu shows the muted mark of a conversation that does not notify.
        if ((dirtyFlags & 0x14L) != 0) {
            // Visibility follows the selected flag alone and is redone when selected changes (0x4)
            // or on a full rebind.
            ViewVisibility.setVisibility(this.menu, selected);
        }
        // A last message that is only a picture gets a picture mark before its (empty) text.
        if ((dirtyFlags & 0x18L) != 0) {
            // When highlighted is false the start drawable is set to null, which removes a mark
            // left by an earlier bind.
            TextViewBindingAdapter.setDrawableStart(this.lastMessage, highlighted ? getDrawableFromResource(this.lastMessage, android.R.drawable.ic_menu_gallery) : null);
        }
        if ((dirtyFlags & 0x10L) != 0) {
            // The listener is installed only on full rebinds; it reads the fields at tap time, so
            // later setters need not reinstall it.
            this.rootLayout.setOnClickListener(this);
        }
    }

    /**
     * Runs on a tap on the row; without a callback or a conversation the tap is ignored.
     */
    @Override
    public final void onClick(View view) {
        // The fields are copied to locals so the null check and the call see the same values.
        ChannelSelectedCallback selectedCallback = this.selectedCallback;
        ChatChannel message = this.message;
        if (selectedCallback != null && message != null) {
            selectedCallback.onChannelSelected(message);
        }
    }
}
