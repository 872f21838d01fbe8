/*
 * Binds an actor row whose check icon appears according to the selected flag; tapping that icon
 * reports the actor. Setters record a value, raise a dirty bit under the lock and request a
 * rebind. executeBindings clears the bits and updates only the views whose inputs changed: the
 * name depends on the actor, and the check icon's visibility on selected. The click listener is
 * attached once, on full rebind, and clicks reach onItemClick, which passes the actor to the
 * current callback.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.prilavik.one.R;
import com.prilavik.one.chat.model.ChatActor;
import com.prilavik.one.chat.model.SelectedChatActor;
import com.prilavik.one.chat.view.adapters.ActorSelectedCallback;
import com.prilavik.one.chat.view.adapters.ViewVisibility;
import com.prilavik.one.ui.click.IndexedClickListener;

public class ChatActorWithConversationSelectBindingImpl extends ChatActorWithConversationSelectBinding implements IndexedClickListener.ItemClickCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private final ConstraintLayout rootLayout;
    // bit 0: conversation, bit 1: selected, bit 2: actor, bit 3: full rebind
    private long mDirtyFlags = -1L;

    static {
        // Routes the actor icon to bindings[3]; the name and the check icon come from the layout's
        // binding tags.
        sViewsWithIds.put(R.id.actor_icon, 3);
    }

    public ChatActorWithConversationSelectBindingImpl(DataBindingComponent component, View view) {
        this(component, view, mapBindings(component, view, 4, sIncludes, sViewsWithIds));
    }

    private ChatActorWithConversationSelectBindingImpl(DataBindingComponent component, View root, Object[] bindings) {
        // Slot 1 is the name, slot 2 the check icon and slot 3 the id-mapped actor icon, which
        // keeps its tag.
        super(component, root, 0, (ImageView) bindings[3], (TextView) bindings[1], (ImageView) bindings[2]);
        this.name.setTag(null);
        this.checkIcon.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        mCallback5 = new IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Full-rebind bit 8 satisfies every mask below: 8 & 0xc, 8 & 8 and 8 & 0xa are all
            // non-zero.
            mDirtyFlags = 8;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (46 == variableId) {
            setConversation((ActorSelectedCallback) variable);
        }
        else if (34 == variableId) {
            // The unboxing cast needs a non-null Boolean; null throws NullPointerException and any
            // other type throws ClassCastException.
            setSelected((boolean) variable);
        }
        else if (21 == variableId) {
            setActor((SelectedChatActor) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void setConversation(ActorSelectedCallback Conversation) {
        this.conversation = Conversation;
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(46);
        super.requestRebind();
    }

    @Override
    public void setSelected(boolean Selected) {
        this.selected = Selected;
        synchronized (this) {
            mDirtyFlags |= 2;
        }
        notifyPropertyChanged(34);
        super.requestRebind();
    }

    @Override
    public void setActor(SelectedChatActor Actor) {
        this.actor = Actor;
        synchronized (this) {
            mDirtyFlags |= 4;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Swapping and clearing under the lock keeps bits raised during binding for the next
            // pass.
            mDirtyFlags = 0;
        }
        ActorSelectedCallback conversation = this.conversation;
        boolean selected = this.selected;
        SelectedChatActor actor = this.actor;
        String actorActorName = null;
        ChatActor actorActor = null;

        // 0xc is the actor bit plus full rebind. Example: setSelected alone gives flags 2, and 2 &
        // 0xc is 0, so the name is not touched. A null actor or a null inner actor binds a null
        // name.
        if ((dirtyFlags & 0xcL) != 0) {

            if (actor != null) {
                actorActor = actor.getActor();
            }


            if (actorActor != null) {
                actorActorName = actorActor.getName();
            }
        }
        if ((dirtyFlags & 0xcL) != 0) {

            TextViewBindingAdapter.setText(this.name, actorActorName);
        }
        if ((dirtyFlags & 8) != 0) {


            this.checkIcon.setOnClickListener(mCallback5);
        }
        // 0xa is the selected bit plus full rebind; after setSelected(true) flags are 2 and 2 &
        // 0xa is 2, so only the visibility is updated.
        if ((dirtyFlags & 0xaL) != 0) {

            ViewVisibility.setVisibility(this.checkIcon, selected);
        }
    }

    @Override
    public final void onItemClick(int arg0, View arg1) {

        SelectedChatActor actor = this.actor;
        ActorSelectedCallback conversation = this.conversation;

        if ((conversation != null)) {


            conversation.onActorSelected(actor);
        }
    }

    /**
     * Created in the constructor before invalidateAll, so it exists when the full-rebind branch
     * attaches it.
     */
    private final View.OnClickListener mCallback5;
}
