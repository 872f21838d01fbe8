/*
 * Declares the views and bindable values of a chat conversation screen: an included header
 * binding, a message list, a preview card, a message input with attach and send buttons, and flags
 * for loading, attachment, preview and header visibility. Every setter is abstract, and a subclass
 * stores each value in its protected field, marks it dirty and rebinds. No getters are declared
 * here, so only subclasses read the stored values, when they apply bindings.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.databinding.ViewDataBinding;

public abstract class AbstractConversationBinding extends ViewDataBinding {

    public final ChatConversationHeaderBinding actionBar;
    public final android.widget.TextView headerText;
    public final ProgressBar progressBar;
    public final androidx.recyclerview.widget.RecyclerView chatMessageList;
    public final android.widget.TextView titleText;
    public final android.widget.LinearLayout headerLayout;
    public final androidx.cardview.widget.CardView previewCard;
    public final EditText messageInput;
    public final ImageButton attachButton;
    public final ImageButton sendMessage;
    /**
     * Listener and flag fields start as null or false, so until a setter runs the subclass binds
     * null listeners and treats every flag as false.
     */
    protected String headerTitle;
    protected android.graphics.drawable.BitmapDrawable avatarDrawable;
    protected String title;
    protected String subtitle;
    protected View.OnClickListener primaryClickListener;
    protected View.OnClickListener attachClickListener;
    protected View.OnClickListener menuClickListener;
    protected View.OnClickListener backClickListener;
    protected View.OnClickListener headerClickListener;
    protected View.OnClickListener previewClickListener;
    protected boolean loading;
    protected boolean attachVisible;
    protected boolean previewVisible;
    protected boolean headerVisible;
    /**
     * Source of the message text that the subclass binds both ways to the input field; a null view
     * model is tolerated, and edits are then not written back anywhere.
     */
    protected com.prilavik.one.chat.viewmodel.ConversationViewModel viewModel;

    /**
     * Receives views already looked up by the subclass; localFieldCount tells the base class how
     * many observable sources the subclass will register.
     */
    protected AbstractConversationBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, int localFieldCount
        , ChatConversationHeaderBinding ActionBar
        , android.widget.TextView HeaderText
        , ProgressBar ProgressBar
        , androidx.recyclerview.widget.RecyclerView ChatMessageList
        , android.widget.TextView TitleText
        , android.widget.LinearLayout HeaderLayout
        , androidx.cardview.widget.CardView PreviewCard
        , EditText MessageInput
        , ImageButton AttachButton
        , ImageButton SendMessage
    ) {
        super(bindingComponent , root, localFieldCount);
        this.actionBar = ActionBar;
        // Makes the included header binding report its rebind requests through this binding,
        // keeping both updated in the same pass.
        setContainedBinding(this.actionBar);
        this.headerText = HeaderText;
        this.progressBar = ProgressBar;
        this.chatMessageList = ChatMessageList;
        this.titleText = TitleText;
        this.headerLayout = HeaderLayout;
        this.previewCard = PreviewCard;
        this.messageInput = MessageInput;
        this.attachButton = AttachButton;
        this.sendMessage = SendMessage;
    }

    /**
     * Callers may set these in any order; the subclass collects the changes as dirty bits and
     * applies them together on the next rebind.
     */
    public abstract void setHeaderTitle(String HeaderTitle);
    public abstract void setAvatarDrawable(android.graphics.drawable.BitmapDrawable AvatarDrawable);
    public abstract void setTitle(String Title);
    public abstract void setPrimaryClickListener(View.OnClickListener PrimaryClickListener);
    public abstract void setLoading(boolean Loading);
    public abstract void setAttachVisible(boolean AttachVisible);
    public abstract void setHeaderVisible(boolean HeaderVisible);
    public abstract void setViewModel(com.prilavik.one.chat.viewmodel.ConversationViewModel ViewModel);
    public abstract void setHeaderClickListener(View.OnClickListener HeaderClickListener);
    public abstract void setMenuClickListener(View.OnClickListener MenuClickListener);
    public abstract void setSubtitle(String Subtitle);
    public abstract void setPreviewVisible(boolean PreviewVisible);
    public abstract void setBackClickListener(View.OnClickListener BackClickListener);
    public abstract void setAttachClickListener(View.OnClickListener AttachClickListener);
    public abstract void setPreviewClickListener(View.OnClickListener PreviewClickListener);

}
