/*
 * Binds a chat message row. ownMessage decides whether the avatar and sender name are shown,
 * senderName fills the name text, and the included content binding is refreshed on every pass. The
 * setters OR dirty bits (0x2 for ownMessage, 0x4 for senderName); a change reported for local
 * field 0 sets 0x1; and invalidateAll sets 0x8 and also invalidates content. executeBindings takes
 * and clears the bits under the lock, applies visibility and text by mask, then runs the child's
 * pending bindings, so parent and child settle in one pass.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

public class OtherMessageItemBindingImpl extends OtherMessageItemBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  private static final SparseIntArray sViewsWithIds;

  static {
    // There are five slots: root 0, avatar 1, bubble 2, name 3, and slot 4 for the included
    // content binding.
    sIncludes = new ViewDataBinding.IncludedLayouts(5);
    // The include sits inside slot 2, the bubble, and its binding goes into slot 4. The layout
    // name and id let mapBindings create the child binding.
    sIncludes.setIncludes(2, new String[] {"chat_conversation_message_content"}, new int[] {4}, new int[] {com.prilavik.one.R.layout.chat_conversation_message_content});
    sViewsWithIds = null;
  }
  // dirty flag
  private long mDirtyFlags = -1L;
  // views
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
  @NonNull
  private final android.widget.LinearLayout bubble;
  @NonNull
  private final android.widget.TextView senderNameView;

  public OtherMessageItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private OtherMessageItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // A localFieldCount of 1 reserves field 0, which onFieldChange maps to the content binding.
    super(bindingComponent, root, 1
        , (android.widget.ImageView) bindings[1]
        , (ChatConversationMessageContentBinding) bindings[4]
        );
    this.actorIcon.setTag(null);
    this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.bubble = (android.widget.LinearLayout) bindings[2];
    this.bubble.setTag(null);
    this.senderNameView = (android.widget.TextView) bindings[3];
    this.senderNameView.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x8L;
    }
    // The child is invalidated too, so a full rebind of the row also redraws the message content.
    content.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    // Pending work in the content binding counts as pending for the row, because the row's pass
    // executes it.
    if (content.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    if (25 == variableId) {
      // The cast to primitive boolean unboxes the value, so a null variable throws
      // NullPointerException.
      setOwnMessage((boolean) variable);
    }
    else if (19 == variableId) {
      setSenderName((String) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setOwnMessage(boolean OwnMessage) {
    this.ownMessage = OwnMessage;
    synchronized(this) {
      // Bit 0x2 is inside the 0xa mask that drives avatar and name visibility.
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(25);
    super.requestRebind();
  }
  @Override
  public void setSenderName(@Nullable String SenderName) {
    this.senderName = SenderName;
    synchronized(this) {
      // Bit 0x4 is inside the 0xc mask that sets the name text.
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(19);
    super.requestRebind();
  }

  @Override
  public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    // The owner is forwarded so that LiveData inside the included content binding observes with
    // the same owner as the row.
    content.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onContentChanged((ChatConversationMessageContentBinding) object, fieldId);
    }
    return false;
  }
  private boolean onContentChanged(ChatConversationMessageContentBinding Content, int fieldId) {
    switch (fieldId) {
      // Marks bit 0x1 and returns true, so a rebind is scheduled.
      case 0: {
        synchronized(this) {
            mDirtyFlags |= 0x1L;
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
      mDirtyFlags = 0;
    }
    boolean ownMessage = this.ownMessage;
    boolean Visibility = false;
    java.lang.String senderName = this.senderName;

    // Example: setOwnMessage(true) sets 0x2. Since 0x2 & 0xa is nonzero and ownMessage is true,
    // Visibility stays false and both avatar and name receive false. setSenderName alone sets 0x4,
    // which 0xa does not match, so visibility is left untouched.
    if ((dirtyFlags & 0xaL) != 0) {
        // avatar and sender name are only shown for other people's messages
        if (!ownMessage) {
            Visibility = true;
        }
    }

    if ((dirtyFlags & 0xaL) != 0) {
        com.prilavik.one.chat.view.adapters.ViewVisibility.setVisibility(this.actorIcon, Visibility);
        com.prilavik.one.chat.view.adapters.ViewVisibility.setVisibility(this.senderNameView, Visibility);
    }
    if ((dirtyFlags & 0xcL) != 0) {
        TextViewBindingAdapter.setText(this.senderNameView, senderName);
    }
    // This runs even when the row's own flags were clear, so the content binding applies its own
    // dirty state in the same frame.
    ViewDataBinding.executeBindingsOn(content);
  }
}
