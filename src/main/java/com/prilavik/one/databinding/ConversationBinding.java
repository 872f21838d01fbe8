/*
 * Binds the chat conversation layout: setters record values and set dirty bits, and
 * executeBindings pushes the changed ones into the included header binding, the loading views,
 * title, avatar, preview card, menu icon, attach button and send button. The message input is
 * bound both ways. The view model's messageText LiveData is observed as local field 1 and copied
 * into the input, and a text watcher installed on invalidate-all passes writes each edit back into
 * that LiveData. Three forwarder types wrap the primary, attach and menu listeners, and each
 * instance is reused across passes.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.databinding.ViewDataBinding;

import com.prilavik.one.chat.view.adapters.ViewVisibility;

public class ConversationBinding extends AbstractConversationBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Thirteen slots hold the root at 0, the included header at 11 and the message list found
        // by id at 12, with the remaining slots used for views found by their binding tags.
        sIncludes = new ViewDataBinding.IncludedLayouts(13);
        sIncludes.setIncludes(0, new String[] {"chat_conversation_header"}, new int[] {11}, new int[] {com.prilavik.one.R.layout.chat_conversation_header});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.prilavik.one.R.id.chat_message_list, 12);
    }
    // views
    private final android.widget.LinearLayout rootLayout;
    private final android.widget.ImageView avatarView;
    private final android.widget.ImageView menuIcon;
    /**
     * Go by their uses in executeBindings: attachClickForwarder wraps the primary listener for the
     * send button, headerClickForwarder wraps the menu listener for the menu icon, and
     * backClickForwarder wraps the attach listener for the attach button.
     */
    private ClickForwarder attachClickForwarder;
    private ClickForwarder2 headerClickForwarder;
    private ClickForwarder3 backClickForwarder;
    // writes the edited message text back into the view model
    private androidx.databinding.InverseBindingListener textWatcher;

    public ConversationBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings fills thirteen slots, which the private constructor unpacks by index.
        this( bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private ConversationBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields are registered, 0 for the included header binding and 1 for the view
        // model's messageText LiveData, matching the cases in onFieldChange.
        super(bindingComponent, root, 2
            , (ChatConversationHeaderBinding) bindings[11]
            , (android.widget.TextView) bindings[2]
            , (ProgressBar) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[12]
            , (android.widget.TextView) bindings[4]
            , (android.widget.LinearLayout) bindings[3]
            , (androidx.cardview.widget.CardView) bindings[6]
            , (EditText) bindings[9]
            , (ImageButton) bindings[5]
            , (ImageButton) bindings[10]
            );
        // Called by the watcher installed in executeBindings when the text changes; it reads the
        // current text and stores it into messageText. With no view model, or a view model whose
        // messageText is null, the edit is not stored.
        this.textWatcher = new androidx.databinding.InverseBindingListener(){
            @Override
            public void onChange() {
                String messageInputInt = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(messageInput);
                // viewModel
                com.prilavik.one.chat.viewmodel.ConversationViewModel viewModel = ConversationBinding.this.viewModel;
                // viewModel.messageText
                androidx.lifecycle.MutableLiveData<String> viewModelMessageText = null;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel.messageText != null
                boolean viewModelMessageTextJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModelMessageText = viewModel.getMessageText();

                    viewModelMessageTextJavaLangObjectNull = (viewModelMessageText) != (null);
                    if (viewModelMessageTextJavaLangObjectNull) {




                        // Setting the value notifies the observer registered as local field 1,
                        // which sets bit 0x2 and rebinds the input with the same text, closing the
                        // two-way loop.
                        viewModelMessageText.setValue(((String) (messageInputInt)));
                    }
                }
            }
        };
        this.headerText.setTag(null);
        this.progressBar.setTag(null);
        this.titleText.setTag(null);
        this.headerLayout.setTag(null);
        this.previewCard.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        // The avatar and menu icon have no field in the abstract class, so this class keeps them
        // itself.
        this.avatarView = (android.widget.ImageView) bindings[7];
        this.avatarView.setTag(null);
        this.menuIcon = (android.widget.ImageView) bindings[8];
        this.menuIcon.setTag(null);
        this.messageInput.setTag(null);
        this.attachButton.setTag(null);
        this.sendMessage.setTag(null);
        setRootTag(root);
        // Runs after every view field and the watcher exist, so the first scheduled pass can bind
        // all of them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20000 is the invalidate-all bit. It is in every mask and is also the only bit
                // that installs the text watcher, so the watcher is attached again whenever
                // everything is invalidated.
                mDirtyFlags = 0x20000L;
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
        // Pending work in the header binding counts here because this binding runs the header's
        // bindings at the end of its own pass.
        if (actionBar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches fifteen variable ids to their setters and returns false for any other id. Boolean
     * ids unbox their argument, so a null value for loading, attachVisible, headerVisible or
     * previewVisible throws NullPointerException.
     */
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (12 == variableId) {
            setHeaderTitle((String) variable);
        }
        else if (4 == variableId) {
            setAvatarDrawable((android.graphics.drawable.BitmapDrawable) variable);
        }
        else if (9 == variableId) {
            setTitle((String) variable);
        }
        else if (5 == variableId) {
            setPrimaryClickListener((View.OnClickListener) variable);
        }
        else if (16 == variableId) {
            setLoading((boolean) variable);
        }
        else if (26 == variableId) {
            setAttachVisible((boolean) variable);
        }
        else if (23 == variableId) {
            setHeaderVisible((boolean) variable);
        }
        else if (20 == variableId) {
            setViewModel((com.prilavik.one.chat.viewmodel.ConversationViewModel) variable);
        }
        else if (47 == variableId) {
            setHeaderClickListener((View.OnClickListener) variable);
        }
        else if (36 == variableId) {
            setMenuClickListener((View.OnClickListener) variable);
        }
        else if (29 == variableId) {
            setSubtitle((String) variable);
        }
        else if (17 == variableId) {
            setPreviewVisible((boolean) variable);
        }
        else if (8 == variableId) {
            setBackClickListener((View.OnClickListener) variable);
        }
        else if (13 == variableId) {
            setAttachClickListener((View.OnClickListener) variable);
        }
        else if (48 == variableId) {
            setPreviewClickListener((View.OnClickListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Bits follow the flag mapping, not setter order: headerTitle takes 0x100, and mask 0x20100
     * applies it as the header binding's title.
     */
    @Override
    public void setHeaderTitle(String HeaderTitle) {
        this.headerTitle = HeaderTitle;
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }
    @Override
    public void setAvatarDrawable(android.graphics.drawable.BitmapDrawable AvatarDrawable) {
        this.avatarDrawable = AvatarDrawable;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    @Override
    public void setTitle(String Title) {
        this.title = Title;
        synchronized(this) {
            mDirtyFlags |= 0x800L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    @Override
    public void setPrimaryClickListener(View.OnClickListener PrimaryClickListener) {
        this.primaryClickListener = PrimaryClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    @Override
    public void setLoading(boolean Loading) {
        this.loading = Loading;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }
    @Override
    public void setAttachVisible(boolean AttachVisible) {
        this.attachVisible = AttachVisible;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(26);
        super.requestRebind();
    }
    @Override
    public void setHeaderVisible(boolean HeaderVisible) {
        this.headerVisible = HeaderVisible;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(23);
        super.requestRebind();
    }
    /**
     * Bit 0x8000 is in mask 0x28002, so a new view model makes the next pass re-read its
     * messageText, move the local field 1 observation to that LiveData and copy its value into the
     * input. Setting null drops the observation and passes null as the text.
     */
    @Override
    public void setViewModel(com.prilavik.one.chat.viewmodel.ConversationViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x8000L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }
    @Override
    public void setHeaderClickListener(View.OnClickListener HeaderClickListener) {
        this.headerClickListener = HeaderClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(47);
        super.requestRebind();
    }
    @Override
    public void setMenuClickListener(View.OnClickListener MenuClickListener) {
        this.menuClickListener = MenuClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x10000L;
        }
        notifyPropertyChanged(36);
        super.requestRebind();
    }
    @Override
    public void setSubtitle(String Subtitle) {
        this.subtitle = Subtitle;
        synchronized(this) {
            mDirtyFlags |= 0x1000L;
        }
        notifyPropertyChanged(29);
        super.requestRebind();
    }
    @Override
    public void setPreviewVisible(boolean PreviewVisible) {
        this.previewVisible = PreviewVisible;
        synchronized(this) {
            mDirtyFlags |= 0x200L;
        }
        notifyPropertyChanged(17);
        super.requestRebind();
    }
    @Override
    public void setBackClickListener(View.OnClickListener BackClickListener) {
        this.backClickListener = BackClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x4000L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    @Override
    public void setAttachClickListener(View.OnClickListener AttachClickListener) {
        this.attachClickListener = AttachClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x2000L;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }
    @Override
    public void setPreviewClickListener(View.OnClickListener PreviewClickListener) {
        this.previewClickListener = PreviewClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x400L;
        }
        notifyPropertyChanged(48);
        super.requestRebind();
    }

    /**
     * The LiveData observation on messageText only delivers updates while a lifecycle owner is
     * set, and the owner is handed to the header binding as well.
     */
    @Override
    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        actionBar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFFieldId, Object object, int fieldId) {
        switch (localFFieldId) {
            case 0 :
                return onHeaderChanged((ChatConversationHeaderBinding) object, fieldId);
            case 1 :
                return onViewModelMessageText((androidx.lifecycle.MutableLiveData<String>) object, fieldId);
        }
        return false;
    }
    /**
     * Field id 0 sets bit 0x1, which no mask tests, so it marks work as pending without updating
     * any view.
     */
    private boolean onHeaderChanged(ChatConversationHeaderBinding Header, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Field id 0 is how a LiveData value change reaches this binding; it sets bit 0x2 so the next
     * pass copies the new text into the input.
     */
    private boolean onViewModelMessageText(androidx.lifecycle.MutableLiveData<String> ViewModelMessageText, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Clearing the mask in the same locked step keeps any setter that runs during the pass
            // dirty for the next one.
            mDirtyFlags = 0;
        }
        boolean attachVisible = this.attachVisible;
        View.OnClickListener primaryClickListener = this.primaryClickListener;
        boolean loading = this.loading;
        boolean headerVisible = this.headerVisible;
        android.graphics.drawable.BitmapDrawable avatarDrawable = this.avatarDrawable;
        View.OnClickListener headerClickListener = this.headerClickListener;
        String headerTitle = this.headerTitle;
        boolean previewVisible = this.previewVisible;
        String title = this.title;
        String subtitle = this.subtitle;
        View.OnClickListener attachClickListener = this.attachClickListener;
        View.OnClickListener backClickListener = this.backClickListener;
        com.prilavik.one.chat.viewmodel.ConversationViewModel viewModel = this.viewModel;
        View.OnClickListener menuClickListener = this.menuClickListener;
        View.OnClickListener previewClickListener = this.previewClickListener;

        // Each mask is one value's bit plus invalidate-all 0x20000. If only setAttachVisible ran,
        // dirtyFlags is 0x4, so 0x20004 gives 0x4 and only the attach button's visibility changes,
        // while 0x20008 and the other masks give zero.
        long dirtyFlagsOutsideLayout0 = dirtyFlags & 0x20004L;
        long dirtyFlagsOutsideLayout1 = dirtyFlags & 0x20008L;
    ClickForwarder primaryClickListenerClickForwarder = null;
        if ((dirtyFlagsOutsideLayout1) != 0) {
                // A null primary listener leaves the forwarder null, so the send button's listener
                // is cleared instead of keeping a forwarder to the old listener.
                if (primaryClickListener != null) {
                    if (attachClickForwarder == null) {
                        attachClickForwarder = new ClickForwarder();
                    }
                    primaryClickListenerClickForwarder = attachClickForwarder.wrap(primaryClickListener);
                }
        }
        long dirtyFlagsOutsideLayout2 = dirtyFlags & 0x20010L;
        long dirtyFlagsOutsideLayout3 = dirtyFlags & 0x20020L;
        long dirtyFlagsOutsideLayout4 = dirtyFlags & 0x20040L;
        long dirtyFlagsOutsideLayout5 = dirtyFlags & 0x20080L;
        long dirtyFlagsOutsideLayout6 = dirtyFlags & 0x20100L;
        long dirtyFlagsOutsideLayout7 = dirtyFlags & 0x20200L;
        long dirtyFlagsOutsideLayout13 = dirtyFlags & 0x20400L;
        long dirtyFlagsOutsideLayout8 = dirtyFlags & 0x20800L;
        long dirtyFlagsOutsideLayout9 = dirtyFlags & 0x21000L;
        long dirtyFlagsOutsideLayout10 = dirtyFlags & 0x22000L;
    ClickForwarder3 attachClickListenerClickForwarder = null;
        if ((dirtyFlagsOutsideLayout10) != 0) {
                if (attachClickListener != null) {
                    if (backClickForwarder == null) {
                        backClickForwarder = new ClickForwarder3();
                    }
                    attachClickListenerClickForwarder = backClickForwarder.wrap(attachClickListener);
                }
        }
        long dirtyFlagsOutsideLayout11 = dirtyFlags & 0x24000L;
        // Covers the LiveData bit 0x2, the viewModel bit 0x8000 and invalidate-all, the three
        // events that can change the text shown in the input.
        long dirtyFlagsOutsideLayoutViewModelMessageText0 = dirtyFlags & 0x28002L;
        long dirtyFlagsOutsideLayout12 = dirtyFlags & 0x30000L;
    ClickForwarder2 menuClickListenerClickForwarder = null;
        // variable viewModel.messageText
        androidx.lifecycle.MutableLiveData<String> viewModelMessageText = null;
        // variable viewModel.messageText.getValue()
        String viewModelMessageTextValue = null;
        if ((dirtyFlags & 0x28002L) != 0) {
                if (viewModel != null) {
                    // read viewModel.messageText
                    viewModelMessageText = viewModel.getMessageText();
                }
                // Called even when viewModelMessageText is null, so the observation for local
                // field 1 follows the current LiveData and is dropped when there is none.
                updateLiveDataRegistration(1, viewModelMessageText);

                if (viewModelMessageText != null) {
                    // read viewModel.messageText.getValue()
                    viewModelMessageTextValue = viewModelMessageText.getValue();
                }
        }

        if ((dirtyFlagsOutsideLayout12) != 0) {
                if (menuClickListener != null) {
                    if (headerClickForwarder == null) {
                        headerClickForwarder = new ClickForwarder2();
                    }
                    menuClickListenerClickForwarder = headerClickForwarder.wrap(menuClickListener);
                }
        }

        // The back listener and headerClickListener go raw to the header binding's button and icon
        // listeners, while subtitle and headerTitle become its subtitle and title.
        if ((dirtyFlagsOutsideLayout11) != 0) {
            this.actionBar.setButtonClickListener(backClickListener);
        }
        if ((dirtyFlagsOutsideLayout9) != 0) {
            this.actionBar.setSubtitle(subtitle);
        }
        if ((dirtyFlagsOutsideLayout6) != 0) {
            this.actionBar.setTitle(headerTitle);
        }
        if ((dirtyFlagsOutsideLayout5) != 0) {
            this.actionBar.setIconClickListener(headerClickListener);
        }
        // loading shows or hides the header text and the progress bar together.
        if ((dirtyFlagsOutsideLayout2) != 0) {
                        ViewVisibility.setVisibility(this.headerText, loading);
                        ViewVisibility.setVisibility(this.progressBar, loading);
        }
        if ((dirtyFlagsOutsideLayout8) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, title);
        }
        if ((dirtyFlagsOutsideLayout3) != 0) {
                        ViewVisibility.setVisibility(this.headerLayout, headerVisible);
        }
        if ((dirtyFlagsOutsideLayout7) != 0) {
                        ViewVisibility.setVisibility(this.previewCard, previewVisible);
        }
        // The preview card takes its listener directly, without a forwarder, so a null listener is
        // set as null.
        if ((dirtyFlagsOutsideLayout13) != 0) {
            this.previewCard.setOnClickListener(previewClickListener);
        }
        if ((dirtyFlagsOutsideLayout4) != 0) {
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.avatarView, avatarDrawable);
        }
        if ((dirtyFlagsOutsideLayout12) != 0) {
            this.menuIcon.setOnClickListener(menuClickListenerClickForwarder);
        }
        // Runs for the same bits that re-read the LiveData. When an edit comes back through the
        // watcher the text is equal, and TextViewBindingAdapter.setText leaves unchanged text
        // alone.
        if ((dirtyFlagsOutsideLayoutViewModelMessageText0) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.messageInput, viewModelMessageTextValue);
        }
        if ((dirtyFlags & 0x20000L) != 0) {
            // Only the inverse listener is passed, so each text change ends in
            // textWatcher.onChange, which writes the text back into messageText.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.messageInput, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, textWatcher);
        }
        if ((dirtyFlagsOutsideLayout10) != 0) {
            // A null attach listener reaches the button as null, clearing its earlier listener.
            this.attachButton.setOnClickListener(attachClickListenerClickForwarder);
        }
        if ((dirtyFlagsOutsideLayout0) != 0) {
                        ViewVisibility.setVisibility(this.attachButton, attachVisible);
        }
        if ((dirtyFlagsOutsideLayout1) != 0) {
            this.sendMessage.setOnClickListener(primaryClickListenerClickForwarder);
        }
        // Flushes the values just passed to the header binding within this same pass.
        executeBindingsOn(this.actionBar);
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): header
        flag 1 (0x2L): viewModel.messageText
        flag 2 (0x4L): attachVisible
        flag 3 (0x8L): primaryClickListener
        flag 4 (0x10L): loading
        flag 5 (0x20L): headerVisible
        flag 6 (0x40L): avatarDrawable
        flag 7 (0x80L): headerClickListener
        flag 8 (0x100L): headerTitle
        flag 9 (0x200L): previewVisible
        flag 10 (0x400L): previewClickListener
        flag 11 (0x800L): title
        flag 12 (0x1000L): subtitle
        flag 13 (0x2000L): attachClickListener
        flag 14 (0x4000L): backClickListener
        flag 15 (0x8000L): viewModel
        flag 16 (0x10000L): menuClickListener
        flag 17 (0x20000L): invalidate all
    flag mapping end*/
    public static class ClickForwarder implements android.view.View.OnClickListener {
        private android.view.View.OnClickListener listener;
        /**
         * Rewrapping replaces the stored target, so the view already holding this instance calls
         * the new listener; a null listener returns null so the view's listener is cleared.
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
    public static class ClickForwarder2 implements android.view.View.OnClickListener {
        private android.view.View.OnClickListener listener;
        /**
         * Same wrap-and-forward behaviour as ClickForwarder; the menu icon is the view that
         * receives this one.
         */
        public ClickForwarder2 wrap(android.view.View.OnClickListener listener) {
            this.listener = listener;
            return (listener == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View param0_arg0) {
            this.listener.onClick(param0_arg0);
        }
    }
    public static class ClickForwarder3 implements android.view.View.OnClickListener {
        private android.view.View.OnClickListener listener;
        /**
         * Same wrap-and-forward behaviour as ClickForwarder; the attach button is the view that
         * receives this one.
         */
        public ClickForwarder3 wrap(android.view.View.OnClickListener listener) {
            this.listener = listener;
            return (listener == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View param0_arg0) {
            this.listener.onClick(param0_arg0);
        }
    }
}
