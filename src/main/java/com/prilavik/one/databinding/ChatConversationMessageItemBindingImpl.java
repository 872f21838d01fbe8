/*
 * Binds a message item that has no variables of its own and wraps the included message content
 * inside a CardView. Invalidation, pending checks, the lifecycle owner and binding passes all
 * forward to messageContent. Refreshing the item therefore refreshes the content as well. A change
 * reported by the content through onFieldChange marks bit 0x1, and executeBindings then runs the
 * content's pending bindings.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.prilavik.one.R;

public class ChatConversationMessageItemBindingImpl extends ChatConversationMessageItemBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // There are three slots: 0 root, 1 card and 2 the included content, whose layout sits inside
    // the view at index 1.
    sIncludes = new ViewDataBinding.IncludedLayouts(3);
    sIncludes.setIncludes(1, new String[]{"chat_conversation_message_content"},
        new int[]{2}, new int[]{R.layout.chat_conversation_message_content});
    sViewsWithIds = null;
  }

  @NonNull
  private final ConstraintLayout root;

  @NonNull
  private final CardView card;

  // 0x1 marks the included content dirty; 0x2 requests a full rebind.
  private long mDirtyFlags = -1L;

  public ChatConversationMessageItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }

  private ChatConversationMessageItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
      View root, Object[] bindings) {
    // The one observed field, local id 0, is the content binding, which is why onFieldChange
    // handles only case 0.
    super(bindingComponent, root, 1, (com.prilavik.one.databinding.ChatConversationMessageContentBinding) bindings[2]
    );
    this.root = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.root.setTag(null);
    this.card = (androidx.cardview.widget.CardView) bindings[1];
    this.card.setTag(null);
    setRootTag(root);
    invalidateAll();

  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x2L;
    }
    // The content is invalidated first, so its own full rebind is pending when this binding's pass
    // calls executeBindingsOn.
    messageContent.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    // Pending work in the content counts as pending here even when this binding's own flags are
    // clear.
    if (messageContent.hasPendingBindings()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    messageContent.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0:
        return onChangeMessageContent((ChatConversationMessageContentBinding) object, fieldId);
    }
    return false;
  }

  private boolean onChangeMessageContent(ChatConversationMessageContentBinding MessageContent,
      int fieldId) {
    switch (fieldId) {
      case 0:
        synchronized (this) {
          mDirtyFlags |= 0x1L;
        }
        return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized (this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // Runs the content's pending bindings whatever the flags held; the snapshot above only clears
    // them.
    executeBindingsOn(messageContent);
  }
}
