/*
 * Shows an actor's name and drives a marker icon's visibility from the actor's isUserSelected
 * flag. setActor stores the actor, raises bit 0 under the lock and requests a rebind. When the
 * actor bit or a full rebind is pending, executeBindings clears the flags and writes both the name
 * and the icon's visibility. The row has no listeners, and a change inside the same actor object
 * shows only after setActor or invalidateAll is called again.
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
import com.prilavik.one.chat.view.adapters.ViewVisibility;

public class ChatActorWithNameBindingImpl extends ChatActorWithNameBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private final ConstraintLayout rootLayout;
    // bit 0: actor, bit 1: full rebind
    private long mDirtyFlags = -1L;

    static {
        // Places the actor icon in bindings[3]; the name and the marker icon come from binding
        // tags.
        sViewsWithIds.put(R.id.actor_icon, 3);
    }

    public ChatActorWithNameBindingImpl(DataBindingComponent component, View view) {
        this(component, view, mapBindings(component, view, 4, sIncludes, sViewsWithIds));
    }

    private ChatActorWithNameBindingImpl(DataBindingComponent component, View view, Object[] bindings) {
        // Slot 2 is the name and slot 1 the marker icon, the reverse of the parameter order.
        super(component, view, 0, (ImageView) bindings[3], (TextView) bindings[2], (ImageView) bindings[1]);
        this.name.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.icon.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 1 alone passes the mask-3 test, so the first pass writes both views.
            mDirtyFlags = 2;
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
        // Only id 21 is accepted and other ids return false; a value that is not a
        // SelectedChatActor throws ClassCastException.
        if (21 == variableId) {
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
    public void setActor(SelectedChatActor Actor) {
        this.actor = Actor;
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Clearing together with the read keeps any bit raised mid-binding for the next pass.
            mDirtyFlags = 0;
        }
        SelectedChatActor actor = this.actor;
        boolean actorIsUserSelected = false;
        String actorActorName = null;
        ChatActor actorActor = null;

        // Mask 3 covers both bits, so any pending change rebinds both views. With a null actor the
        // name is set to null and isUserSelected stays false.
        if ((dirtyFlags & 3) != 0) {

            if (actor != null) {
                actorActor = actor.getActor();
                actorIsUserSelected = actor.isUserSelected();
            }


            if (actorActor != null) {
                actorActorName = actorActor.getName();
            }
        }
        if ((dirtyFlags & 3) != 0) {

            TextViewBindingAdapter.setText(this.name, actorActorName);
            // The marker follows isUserSelected, not isSelected.
            ViewVisibility.setVisibility(this.icon, actorIsUserSelected);
        }
    }
}
