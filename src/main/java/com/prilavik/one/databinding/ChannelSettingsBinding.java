/*
 * Fills a channel settings layout built on SwitchSettingsBinding, unpacking fifteen looked-up
 * views into the superclass and then applying only the dirty values on each rebind. The click
 * listener goes raw to the included header binding and, through one shared forwarder, to four
 * views. The subtitle becomes the header text, the enabled flag sets the visibility of the
 * container and the description, and the checked flag sets that of the hint. The header binding's
 * own bindings run at the end of every pass.
 */
package com.prilavik.one.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.prilavik.one.chat.view.adapters.ViewVisibility;

public class ChannelSettingsBinding extends SwitchSettingsBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slot 5 holds the included toolbar binding and slots 6 to 14 the nine views looked up by
        // id; slots 1 to 4 are the tagged views whose tags the constructor clears.
        sIncludes = new ViewDataBinding.IncludedLayouts(15);
        sIncludes.setIncludes(0, new String[] {"actionbar_chat_channel_settings"}, new int[] {5}, new int[] {com.prilavik.one.R.layout.actionbar_chat_channel_settings});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.prilavik.one.R.id.channel_settings_mute, 6);
        sViewsWithIds.put(com.prilavik.one.R.id.channel_settings_mute_image, 7);
        sViewsWithIds.put(com.prilavik.one.R.id.channel_settings_mute_title, 8);
        sViewsWithIds.put(com.prilavik.one.R.id.channel_settings_num_participants_text, 9);
        sViewsWithIds.put(com.prilavik.one.R.id.channel_settings_divider, 10);
        sViewsWithIds.put(com.prilavik.one.R.id.channel_settings_add_image, 11);
        sViewsWithIds.put(com.prilavik.one.R.id.channel_settings_add_title, 12);
        sViewsWithIds.put(com.prilavik.one.R.id.channel_settings_members, 13);
        sViewsWithIds.put(com.prilavik.one.R.id.channel_settings_divider_bottom, 14);
    }
    // views
    private final android.widget.LinearLayout rootLayout;
    private ClickForwarder mClickForwarder;

    public ChannelSettingsBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings fills fifteen slots, which the private constructor unpacks by index into the
        // superclass fields.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private ChannelSettingsBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (ToolbarBinding2) bindings[5]
            , (android.widget.ImageView) bindings[11]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (android.widget.TextView) bindings[12]
            , (android.view.View) bindings[10]
            , (android.view.View) bindings[14]
            , (android.widget.TextView) bindings[4]
            , (androidx.recyclerview.widget.RecyclerView) bindings[13]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[6]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.widget.Switch) bindings[1]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[3]
            );
        this.container.setTag(null);
        this.description.setTag(null);
        this.channelSettingsMuteToggle.setTag(null);
        this.hint.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Called last, after the superclass has assigned every view, so the first scheduled pass
        // can reach all of them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is this layout's invalidate-all bit and is present in every mask below, so
                // the first pass after construction sets every bound view and listener.
                mDirtyFlags = 0x20L;
        }
        header.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (header.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Maps each variable id to its setter and reports false for ids this layout does not bind. The
     * ids for enabled and checked unbox their argument, so a null there throws
     * NullPointerException.
     */
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (5 == variableId) {
            setClickListener((View.OnClickListener) variable);
        }
        else if (10 == variableId) {
            setEnabled((boolean) variable);
        }
        else if (32 == variableId) {
            setSubtitle((String) variable);
        }
        else if (30 == variableId) {
            setChecked((boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setClickListener(View.OnClickListener ClickListener) {
        this.clickListener = ClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    @Override
    public void setEnabled(boolean Enabled) {
        this.enabled = Enabled;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }
    @Override
    public void setSubtitle(String Subtitle) {
        this.subtitle = Subtitle;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }
    /**
     * setChecked sets 0x10, which masked with 0x30 is nonzero. The next pass therefore updates
     * only the hint's visibility, since 0x22, 0x24 and 0x28 all give zero.
     */
    @Override
    public void setChecked(boolean Checked) {
        this.checked = Checked;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(30);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passes the owner on so the nested header binding observes with the same lifecycle as
        // this one.
        header.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFFieldId, Object object, int fieldId) {
        switch (localFFieldId) {
            case 0 :
                return onActionBarChanged((ToolbarBinding2) object, fieldId);
        }
        return false;
    }
    /**
     * Field id 0 sets bit 0x1, which no mask in executeBindings tests, so it only counts as
     * pending work until the next pass clears it.
     */
    private boolean onActionBarChanged(ToolbarBinding2 ActionBar, int fieldId) {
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
            dirtyFlags = mDirtyFlags;
            // Clearing inside the lock means a setter that runs during the pass sets its bit again
            // for the next one.
            mDirtyFlags = 0;
        }
        View.OnClickListener clickListener = this.clickListener;
        boolean enabled = this.enabled;
        String subtitle = this.subtitle;
        boolean checked = this.checked;

        long dirtyFlagsOutsideLayout0 = dirtyFlags & 0x22L;
        long dirtyFlagsOutsideLayout1 = dirtyFlags & 0x24L;
        long dirtyFlagsOutsideLayout2 = dirtyFlags & 0x28L;
        long dirtyFlagsOutsideLayout3 = dirtyFlags & 0x30L;
    ClickForwarder clickListenerClickForwarder = null;
        // The forwarder is built only for a non-null listener; with a null listener all four views
        // below receive null, clearing any earlier listener.
        if ((dirtyFlagsOutsideLayout0) != 0) {
                if (clickListener != null) {
                    if (mClickForwarder == null) {
                        mClickForwarder = new ClickForwarder();
                    }
                    clickListenerClickForwarder = mClickForwarder.wrap(clickListener);
                }
        }

        if ((dirtyFlagsOutsideLayout0) != 0) {
            // The header binding takes the listener directly, while the other four views share one
            // forwarder whose target is updated in place for all of them when it is rewrapped.
            this.header.setClickListener(clickListener);
            this.container.setOnClickListener(clickListenerClickForwarder);
            this.description.setOnClickListener(clickListenerClickForwarder);
            this.channelSettingsMuteToggle.setOnClickListener(clickListenerClickForwarder);
            this.hint.setOnClickListener(clickListenerClickForwarder);
        }
        if ((dirtyFlagsOutsideLayout2) != 0) {
            this.header.setText(subtitle);
        }
        // One flag controls both views, so the container and the description always show or hide
        // together.
        if ((dirtyFlagsOutsideLayout1) != 0) {
                        ViewVisibility.setVisibility(this.container, enabled);
                        ViewVisibility.setVisibility(this.description, enabled);
        }
        if ((dirtyFlagsOutsideLayout3) != 0) {
            ViewVisibility.setVisibility(this.hint, checked);
        }
        // Flushes the values just passed to the header binding within this pass.
        executeBindingsOn(this.header);
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): header
        flag 1 (0x2L): clickListener
        flag 2 (0x4L): enabled
        flag 3 (0x8L): subtitle
        flag 4 (0x10L): checked
        flag 5 (0x20L): invalidate all
    flag mapping end*/
    public static class ClickForwarder implements android.view.View.OnClickListener {
        private android.view.View.OnClickListener listener;
        /**
         * Rewrapping replaces the stored target, so every view already holding this instance calls
         * the new listener; a null listener returns null instead.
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
