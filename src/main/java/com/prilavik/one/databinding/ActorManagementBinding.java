/*
 * Binds the actor management layout by keeping one bit per bindable value in a dirty mask. On each
 * rebind it pushes only the values whose bits are set into the included toolbar binding, the
 * search result list, the search container, the close button and the progress bar. Setters set a
 * bit and request a rebind, and executeBindings takes and clears the mask under the lock before
 * applying each group whose mask overlaps it. The invalidate-all bit is part of every mask, so the
 * first pass applies everything.
 */
package com.prilavik.one.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.prilavik.one.chat.view.adapters.ViewVisibility;

public class ActorManagementBinding extends AbstractActorManagementBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slot 0 is the root, whose included toolbar layout goes to slot 5, and the two views
        // looked up by id get slots 6 and 7. That leaves slots 1 to 4 for views found by their
        // binding tags, eight slots in all.
        sIncludes = new ViewDataBinding.IncludedLayouts(8);
        sIncludes.setIncludes(0, new String[] {"actionbar_chat_actor_management"}, new int[] {5}, new int[] {com.prilavik.one.R.layout.actionbar_chat_actor_management});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.prilavik.one.R.id.chat_actor_list, 6);
        sViewsWithIds.put(com.prilavik.one.R.id.search_text, 7);
    }
    // views
    private final android.widget.LinearLayout rootLayout;
    /**
     * Created lazily the first time a non-null listener is bound, then reused and rewrapped on
     * each later pass that touches the click listener.
     */
    private ClickForwarder mClickForwarder;

    public ActorManagementBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ActorManagementBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (ToolbarButtonsBinding) bindings[5]
            , (androidx.recyclerview.widget.RecyclerView) bindings[6]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (android.widget.ProgressBar) bindings[3]
            , (android.widget.FrameLayout) bindings[1]
            , (android.widget.ImageButton) bindings[2]
            , (android.widget.EditText) bindings[7]
            );
        // Clears the lookup tags once mapping is done; setRootTag then tags the root so the
        // binding can be found from it.
        this.chatActorSearchResult.setTag(null);
        this.progressBar.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.searchContainer.setTag(null);
        this.closeButton.setTag(null);
        setRootTag(root);
        // Runs after all fields are assigned, so the first scheduled rebind sees every view; it
        // replaces the all-ones initial mask with just the invalidate-all bit.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x80 is the invalidate-all bit and is included in every mask in executeBindings,
                // so the next pass rebinds every view. The nested toolbar is invalidated too, so
                // it refreshes in the same pass.
                mDirtyFlags = 0x80L;
        }
        actionBar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (actionBar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches a numeric variable id to its typed setter and returns false for any id this
     * layout does not use, so a caller can tell the value was ignored. The boolean ids unbox their
     * argument, so null for one of them throws NullPointerException.
     */
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (5 == variableId) {
            setActionClickListener((View.OnClickListener) variable);
        }
        else if (16 == variableId) {
            setLoading((boolean) variable);
        }
        else if (10 == variableId) {
            setSearchVisible((boolean) variable);
        }
        else if (32 == variableId) {
            setQuery((String) variable);
        }
        else if (42 == variableId) {
            setEmptyListVisible((boolean) variable);
        }
        else if (24 == variableId) {
            setShowInvite((boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Every setter follows the same steps: store the field, set its bit under the lock, notify
     * property observers and request a rebind. Here the bit is 0x2, which mask 0x82 picks up for
     * the toolbar and close button listeners.
     */
    @Override
    public void setActionClickListener(View.OnClickListener ActionClickListener) {
        this.actionClickListener = ActionClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    @Override
    public void setLoading(boolean Loading) {
        this.loading = Loading;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }
    @Override
    public void setSearchVisible(boolean SearchVisible) {
        this.searchVisible = SearchVisible;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }
    @Override
    public void setQuery(String Query) {
        this.query = Query;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }
    @Override
    public void setEmptyListVisible(boolean EmptyListVisible) {
        this.emptyListVisible = EmptyListVisible;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(42);
        super.requestRebind();
    }
    @Override
    public void setShowInvite(boolean ShowInvite) {
        this.showInvite = ShowInvite;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(24);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        actionBar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFFieldId, Object object, int fieldId) {
        switch (localFFieldId) {
            case 0 :
                return onActionBarChanged((ToolbarButtonsBinding) object, fieldId);
        }
        return false;
    }
    /**
     * Field id 0 sets bit 0x1, but no mask in executeBindings includes that bit, so it only keeps
     * hasPendingBindings true until the next pass clears the mask.
     */
    private boolean onActionBarChanged(ToolbarButtonsBinding ActionBar, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the mask in one locked step means a setter that runs while views
            // are being updated sets its bit again for the following pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        View.OnClickListener actionClickListener = this.actionClickListener;
        boolean loading = this.loading;
        boolean searchVisible = this.searchVisible;
        String query = this.query;
        boolean emptyListVisible = this.emptyListVisible;
        boolean showInvite = this.showInvite;


        // Each mask pairs one value's bit with the invalidate-all bit 0x80. If only setLoading
        // ran, dirtyFlags is 0x4, so 0x84 gives a nonzero result and the progress bar is updated,
        // while 0x88 and the other masks give zero and their views are left alone.
        long dirtyFlagsOutsideLayout5 = dirtyFlags & 0xc0L;
        long dirtyFlagsOutsideLayout4 = dirtyFlags & 0xa0L;
        long dirtyFlagsOutsideLayout3 = dirtyFlags & 0x88L;
        long dirtyFlagsOutsideLayout2 = dirtyFlags & 0x90L;
        long dirtyFlagsOutsideLayout1 = dirtyFlags & 0x84L;
        long dirtyFlagsOutsideLayout0 = dirtyFlags & 0x82L;
    ClickForwarder actionClickListenerClickForwarder = null;
        if ((dirtyFlagsOutsideLayout0) != 0) {
                // A null listener leaves the forwarder variable null, so the close button's
                // listener is cleared rather than left pointing at the previous one.
                if (actionClickListener != null) {
                    if (mClickForwarder == null) {
                        mClickForwarder = new ClickForwarder();
                    }
                    actionClickListenerClickForwarder = mClickForwarder.wrap(actionClickListener);
                }
        }

        if ((dirtyFlagsOutsideLayout0) != 0) {
            // The toolbar receives the raw listener, while the close button receives the shared
            // forwarder that calls through to it.
            this.actionBar.setClickListener(actionClickListener);
            this.closeButton.setOnClickListener(actionClickListenerClickForwarder);
        }
        if ((dirtyFlagsOutsideLayout5) != 0) {
            this.actionBar.setShowSearch(showInvite);
        }
        // One flag drives three targets here: the toolbar's save flag and the visibility of both
        // the result list and the search container.
        if ((dirtyFlagsOutsideLayout3) != 0) {
            this.actionBar.setShowSave(searchVisible);
            ViewVisibility.setVisibility(this.chatActorSearchResult, searchVisible);
            ViewVisibility.setVisibility(this.searchContainer, searchVisible);
        }
        if ((dirtyFlagsOutsideLayout4) != 0) {
            this.actionBar.setShowBack(emptyListVisible);
        }
        if ((dirtyFlagsOutsideLayout2) != 0) {
            this.actionBar.setTitle(query);
        }
        if ((dirtyFlagsOutsideLayout1) != 0) {
                        ViewVisibility.setVisibility(this.progressBar, loading);
        }
        // Runs the nested toolbar binding now, so the values just passed to it reach its views in
        // this same pass.
        executeBindingsOn(this.actionBar);
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): actionBar
        flag 1 (0x2L): actionClickListener
        flag 2 (0x4L): loading
        flag 3 (0x8L): searchVisible
        flag 4 (0x10L): query
        flag 5 (0x20L): emptyListVisible
        flag 6 (0x40L): showInvite
        flag 7 (0x80L): invalidate all
    flag mapping end*/
    public static class ClickForwarder implements android.view.View.OnClickListener {
        private android.view.View.OnClickListener listener;
        /**
         * Returns this instance, or null when the listener is null, so the result can go straight
         * to setOnClickListener and clear the view's listener on a null input.
         */
        public ClickForwarder wrap(android.view.View.OnClickListener listener) {
            this.listener = listener;
            return (listener == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View param0_arg0) {
            this.listener.onClick(param0_arg0);
        }
    }
}
