/*
 * Binds a SelectedChatActor to a check box row and reports clicks to an ActorSelectedCallback.
 * Each setter stores a variable, raises its dirty bit under the object lock and requests a rebind.
 * executeBindings later swaps the bits out and pushes only the affected values to the views. The
 * check box works both ways: a user toggle writes back through checkedChangeListener into
 * actor.setSelected, while a click goes to onItemClick, which hands the actor to the callback. The
 * callback drives no view, so changing it alone updates nothing on screen.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.prilavik.one.R;
import com.prilavik.one.chat.model.ChatActor;
import com.prilavik.one.chat.model.SelectedChatActor;
import com.prilavik.one.chat.view.adapters.ActorSelectedCallback;
import com.prilavik.one.ui.click.IndexedClickListener;

public class ChatActorSelectionBindingImpl extends ChatActorSelectionBinding implements IndexedClickListener.ItemClickCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private final ConstraintLayout rootLayout;
    // bit 0: conversation, bit 1: actor, bit 2: full rebind
    private long mDirtyFlags = -1L;

    static {
        // mapBindings puts the view with this id into bindings[3]; the remaining views are located
        // through the layout's binding tags.
        sViewsWithIds.put(R.id.actor_icon, 3);
    }

    public ChatActorSelectionBindingImpl(DataBindingComponent component, View view) {
        // Four slots: root layout, name text, check box and the id-mapped icon, matching the
        // indices cast below.
        this(component, view, mapBindings(component, view, 4, sIncludes, sViewsWithIds));
    }

    private ChatActorSelectionBindingImpl(DataBindingComponent component, View view, Object[] bindings) {
        super(component, view, 0, (CheckBox) bindings[2], (ImageView) bindings[3], (TextView) bindings[1]);
        // Clears the tags used during mapping; actorIcon, found by id, is left alone.
        this.checkBox.setTag(null);
        this.nameText.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(view);
        // A single listener instance that takes this binding as its ItemClickCallback; it is
        // attached to the check box on each full rebind.
        mCallback0 = new IndexedClickListener(this, 1);
        // Replaces the all-ones initial flags with the full-rebind bit, so the first
        // executeBindings sets every view and installs the listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs: bit 2 alone makes every test in executeBindings pass (4 & 6
            // and 4 & 4 are non-zero).
            mDirtyFlags = 4;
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
        // Each known id routes to its setter; an unknown id returns false so the caller knows the
        // variable was not handled. A value of the wrong type throws ClassCastException.
        if (46 == variableId) {
            setConversation((ActorSelectedCallback) variable);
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
    public void setConversation(ActorSelectedCallback Conversation) {
        this.conversation = Conversation;
        synchronized (this) {
            // The bit is raised before requestRebind, so the scheduled executeBindings sees it.
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(46);
        super.requestRebind();
    }

    @Override
    public void setActor(SelectedChatActor Actor) {
        this.actor = Actor;
        synchronized (this) {
            mDirtyFlags |= 2;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Flags are read and cleared together under the lock; a setter that runs during
            // binding raises its bit again for the next pass instead of having it lost.
            mDirtyFlags = 0;
        }
        ActorSelectedCallback conversation = this.conversation;
        SelectedChatActor actor = this.actor;
        boolean actorIsSelected = false;
        String actorActorName = null;
        boolean actorIsUserSelected = false;
        ChatActor actorActor = null;

        // Mask 6 is the actor bit plus full rebind. Example: if only setConversation was called,
        // flags are 1 and 1 & 6 is 0, so no view changes. A null actor, or one whose getActor() is
        // null, leaves the defaults: unchecked, disabled, null name.
        if ((dirtyFlags & 6) != 0) {

            if (actor != null) {
                actorIsSelected = actor.isSelected();
                actorActor = actor.getActor();
                actorIsUserSelected = actor.isUserSelected();
            }


            if (actorActor != null) {
                actorActorName = actorActor.getName();
            }
        }
        if ((dirtyFlags & 6) != 0) {

            CompoundButtonBindingAdapter.setChecked(this.checkBox, actorIsSelected);
            // The check box is enabled only when isUserSelected is true, so other actors show
            // their state without accepting toggles.
            this.checkBox.setEnabled(actorIsUserSelected);
            TextViewBindingAdapter.setText(this.nameText, actorActorName);
        }
        // Listeners are set only on full rebind because neither depends on a variable; the click
        // path and the inverse listener read the fields at event time.
        if ((dirtyFlags & 4) != 0) {


            this.checkBox.setOnClickListener(mCallback0);


            // Installs a checked-change listener that calls checkedChangeListener after each
            // change; no app listener is chained in.
            CompoundButtonBindingAdapter.setListeners(this.checkBox, (CompoundButton.OnCheckedChangeListener) null, checkedChangeListener);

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
     * This is the reverse half of the check box binding: it copies the checked state into the
     * actor at the moment of the change. Nothing is written while actor is null.
     */
    private InverseBindingListener checkedChangeListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checkBoxChecked = ChatActorSelectionBindingImpl.this.checkBox.isChecked();
            SelectedChatActor actor = ChatActorSelectionBindingImpl.this.actor;
            boolean javaLangObjectNull = false;


            javaLangObjectNull = (actor) != (null);

            if (javaLangObjectNull) {


                actor.setSelected(checkBoxChecked);
            }
        }
    };
    /**
     * Assigned in the constructor before invalidateAll, so it is non-null by the first
     * executeBindings.
     */
    private final View.OnClickListener mCallback0;
}
