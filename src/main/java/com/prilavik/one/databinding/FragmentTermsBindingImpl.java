/*
 * Binds the terms screen. Each setter stores its value, sets one bit in mDirtyFlags and requests a
 * rebind. executeBindings later snapshots and clears those bits and touches only the views whose
 * bits are set. Click listeners reach the views through small forwarder objects that are created
 * on first use and then reused. None of the variables is observable, so changes arrive only
 * through the setters or setVariable.
 */
package com.prilavik.one.databinding;

import android.text.Spannable;
import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.material.appbar.AppBarLayout;
import com.prilavik.one.chat.view.adapters.ViewVisibility;
import com.prilavik.one.novant.R;
import com.prilavik.one.views.ScreenHeader;

/**
 * Terms screen binding with eight plain variables and no observables, so onFieldChange never asks
 * for a rebind.
 */
public class FragmentTermsBindingImpl extends FragmentTermsBinding {
  /**
   * There are no included layouts. sViewsWithIds lists views that carry an id but no expression;
   * they occupy slots 9 to 11 of the 12-slot bindings array.
   */
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.appbar, 9);
    sViewsWithIds.put(R.id.toolbar, 10);
    sViewsWithIds.put(R.id.progress, 11);
  }

  private final LinearLayout container;

  private final LinearLayout footerLayout;

  private SubmitClickForwarder submitClickForwarder;
  private ActionClickForwarder actionClickForwarder;
  private ClearClickForwarder clearClickForwarder;
  /**
   * Bit map: 0x1 submit listener, 0x2 footer, 0x4 action listener, 0x8 title, 0x10 clear
   * visibility, 0x20 menu visibility, 0x40 clear listener, 0x80 hint, 0x100 full rebind. Starting
   * at all ones keeps hasPendingBindings true until the constructor's invalidateAll narrows the
   * flags to 0x100.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  public FragmentTermsBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
  }

  /**
   * Slot 0 is the root container and slot 2 is the footer layout, both kept in this class. Slots 9
   * to 11 come from sViewsWithIds, and the remaining slots go to the base class.
   */
  private FragmentTermsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (Button) bindings[8]
        , (AppBarLayout) bindings[9]
        , (Button) bindings[7]
        , (TextView) bindings[4]
        , (ProgressBar) bindings[11]
        , (TextView) bindings[3]
        , (ImageButton) bindings[5]
        , (TextView) bindings[6]
        , (TextView) bindings[1]
        , (ScreenHeader) bindings[10]
    );
    this.clearButton.setTag(null);
    this.submitButton.setTag(null);
    this.subtitle.setTag(null);
    this.container = (LinearLayout) bindings[0];
    this.container.setTag(null);
    this.footerLayout = (LinearLayout) bindings[2];
    this.footerLayout.setTag(null);
    this.titleText.setTag(null);
    this.menuButton.setTag(null);
    this.menuLabel.setTag(null);
    this.hintText.setTag(null);
    setRootTag(root);
    // Marks everything dirty, so the first executeBindings applies every variable, including ones
    // still at their default false or null.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // Assigning rather than OR-ing is enough here, because 0x100 is part of every mask in
      // executeBindings and already forces each branch to run.
      mDirtyFlags = 0x100L;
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

  /**
   * An id this layout does not use returns false. A value of the wrong type throws
   * ClassCastException. A null for one of the three boolean ids throws NullPointerException when
   * it is unboxed.
   */
  @Override
  public boolean setVariable(int variableId, Object variable) {
    // The ids are the BR ids each setter below passes to notifyPropertyChanged.
    boolean variableSet = true;
    if (44 == variableId) {
      setSubmitClickListener((OnClickListener) variable);
    } else if (16 == variableId) {
      setFooterVisible((Boolean) variable);
    } else if (28 == variableId) {
      setActionClickListener((OnClickListener) variable);
    } else if (14 == variableId) {
      setTitle((String) variable);
    } else if (7 == variableId) {
      setClearVisible((Boolean) variable);
    } else if (15 == variableId) {
      setMenuVisible((Boolean) variable);
    } else if (1 == variableId) {
      setClearClickListener((OnClickListener) variable);
    } else if (39 == variableId) {
      setHint((Spannable) variable);
    } else {
      variableSet = false;
    }
    return variableSet;
  }

  /**
   * Every setter follows the same order: store the field, set its bit under the lock, notify
   * property observers, then schedule a rebind. requestRebind does not bind at once, so several
   * setters called in a row are applied in one pass.
   */
  @Override
  public void setSubmitClickListener(OnClickListener SubmitClickListener) {
    this.submitClickListener = SubmitClickListener;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(44);
    super.requestRebind();
  }

  @Override
  public void setFooterVisible(boolean FooterVisible) {
    this.footerVisible = FooterVisible;
    synchronized (this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(16);
    super.requestRebind();
  }

  @Override
  public void setActionClickListener(OnClickListener ActionClickListener) {
    this.actionClickListener = ActionClickListener;
    synchronized (this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(28);
    super.requestRebind();
  }

  @Override
  public void setTitle(String Title) {
    this.title = Title;
    synchronized (this) {
      mDirtyFlags |= 0x8L;
    }
    notifyPropertyChanged(14);
    super.requestRebind();
  }

  @Override
  public void setClearVisible(boolean ClearVisible) {
    this.clearVisible = ClearVisible;
    synchronized (this) {
      mDirtyFlags |= 0x10L;
    }
    notifyPropertyChanged(7);
    super.requestRebind();
  }

  @Override
  public void setMenuVisible(boolean MenuVisible) {
    this.menuVisible = MenuVisible;
    synchronized (this) {
      mDirtyFlags |= 0x20L;
    }
    notifyPropertyChanged(15);
    super.requestRebind();
  }

  @Override
  public void setClearClickListener(OnClickListener ClearClickListener) {
    this.clearClickListener = ClearClickListener;
    synchronized (this) {
      mDirtyFlags |= 0x40L;
    }
    notifyPropertyChanged(1);
    super.requestRebind();
  }

  @Override
  public void setHint(Spannable Hint) {
    this.hint = Hint;
    synchronized (this) {
      mDirtyFlags |= 0x80L;
    }
    notifyPropertyChanged(39);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized (this) {
      // The flags are read and zeroed under the same lock. A setter that runs during this pass
      // therefore sets fresh bits for the next pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    OnClickListener submitClickListener = this.submitClickListener;
    boolean footerVisible = this.footerVisible;
    OnClickListener actionClickListener = this.actionClickListener;
    String title = this.title;
    boolean clearVisible = this.clearVisible;
    boolean menuVisible = this.menuVisible;
    OnClickListener clearClickListener = this.clearClickListener;
    Spannable hint = this.hint;
    SubmitClickForwarder submitClick = null;
    ActionClickForwarder actionClick = null;
    ClearClickForwarder clearClick = null;

    // A forwarder is built only when the listener is dirty and non-null. Example:
    // setSubmitClickListener(null) sets 0x1, this branch skips, submitClick stays null, and the
    // submit button's listener is removed further down.
    if ((dirtyFlags & 0x101L) != 0) {

      if (submitClickListener != null) {
        if (submitClickForwarder == null) {
          submitClickForwarder = new SubmitClickForwarder();
        }
        submitClick = submitClickForwarder.setListener(submitClickListener);
      }
    }

    if ((dirtyFlags & 0x104L) != 0) {

      if (actionClickListener != null) {
        if (actionClickForwarder == null) {
          actionClickForwarder = new ActionClickForwarder();
        }
        actionClick = actionClickForwarder.setListener(actionClickListener);
      }
    }

    if ((dirtyFlags & 0x140L) != 0) {

      if (clearClickListener != null) {
        if (clearClickForwarder == null) {
          clearClickForwarder = new ClearClickForwarder();
        }
        clearClick = clearClickForwarder.setListener(clearClickListener);
      }
    }

    if ((dirtyFlags & 0x140L) != 0) {
      this.clearButton.setOnClickListener(clearClick);
    }
    // The clear flag drives the visibility of both the clear button and the submit button.
    if ((dirtyFlags & 0x110L) != 0) {
      ViewVisibility.setVisibility(this.clearButton, clearVisible);
      ViewVisibility.setVisibility(this.submitButton, clearVisible);
    }
    if ((dirtyFlags & 0x101L) != 0) {
      this.submitButton.setOnClickListener(submitClick);
    }
    // One flag shows or hides the subtitle, the menu button and its label together.
    if ((dirtyFlags & 0x120L) != 0) {
      ViewVisibility.setVisibility(this.subtitle, menuVisible);
      ViewVisibility.setVisibility(this.menuButton, menuVisible);
      ViewVisibility.setVisibility(this.menuLabel, menuVisible);
    }
    if ((dirtyFlags & 0x102L) != 0) {
      ViewVisibility.setVisibility(this.footerLayout, footerVisible);
    }
    if ((dirtyFlags & 0x108L) != 0) {
      TextViewBindingAdapter.setText(this.titleText, title);
    }
    // The menu button and its label get the same forwarder, so a tap on either one reaches the
    // action listener.
    if ((dirtyFlags & 0x104L) != 0) {
      this.menuButton.setOnClickListener(actionClick);
      this.menuLabel.setOnClickListener(actionClick);
    }
    // Example: setHint sets 0x80. 0x80 & 0x180 is nonzero, so the hint is written. 0x80 & 0x108 is
    // zero, so the title is left unchanged.
    if ((dirtyFlags & 0x180L) != 0) {
      TextViewBindingAdapter.setText(this.hintText, hint);
    }
  }

  /**
   * The constructor registers no observable fields, so nothing here can request a rebind.
   */
  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  // Listener Stub Implementations
  public static class SubmitClickForwarder implements OnClickListener {
    /**
     * The listener this forwarder hands clicks to; it is replaced each time the submit listener is
     * rebound.
     */
    private android.view.View.OnClickListener value;

    /**
     * Returns itself only when given a listener. The result can then go straight to
     * setOnClickListener, and a null clears the view's listener.
     */
    public SubmitClickForwarder setListener(OnClickListener value) {
      this.value = value;
      return value == null ? null : this;
    }

    @Override
    public void onClick(android.view.View view) {
      this.value.onClick(view);
    }
  }

  public static class ClearClickForwarder implements OnClickListener {
    /**
     * Same forwarding for the clear button, fed from the 0x40 branch.
     */
    private android.view.View.OnClickListener value;

    public ClearClickForwarder setListener(OnClickListener value) {
      this.value = value;
      return value == null ? null : this;
    }

    @Override
    public void onClick(android.view.View view) {
      this.value.onClick(view);
    }
  }

  public static class ActionClickForwarder implements OnClickListener {
    /**
     * Same forwarding for the menu button and label, fed from the 0x4 branch.
     */
    private android.view.View.OnClickListener value;

    public ActionClickForwarder setListener(OnClickListener value) {
      this.value = value;
      return value == null ? null : this;
    }

    @Override
    public void onClick(android.view.View view) {
      this.value.onClick(view);
    }
  }
}
