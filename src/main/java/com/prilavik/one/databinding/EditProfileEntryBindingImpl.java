/*
 * Binds an EditText to a SettingItem in both directions. The item's hint, line limits, input type
 * and editable flag configure the input, and its valueLive LiveData supplies the text. Edits flow
 * back through inputWatcher, which writes the current text into valueLive. The LiveData is
 * registered as local field 0, so its changes reach onFieldChange, set dirty bit 0x1 and schedule
 * a rebind; setEntry sets 0x2 and invalidateAll sets 0x4. executeBindings reads and clears the
 * bits under the lock, then uses masks to redo only the affected steps.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.prilavik.one.profile.viewmodels.ProfileViewModel;

/**
 * Dirty bits: 0x1 entry.valueLive LiveData, 0x2 entry, 0x4 full invalidate.
 */
public class EditProfileEntryBindingImpl extends EditProfileEntryBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  private static final SparseIntArray sViewsWithIds = null;
  // Inverse Binding Event Handlers
  private InverseBindingListener inputWatcher = new InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of entry.valueLive.getValue()
      //         is entry.valueLive.setValue((java.lang.String) callbackArg_0)
      java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(input);
      // localize entry
      com.prilavik.one.profile.viewmodels.ProfileViewModel.SettingItem entry = mEntry;
      // entry != null
      boolean entryJavaLangObjectNull = false;
      // entry.valueLive
      androidx.lifecycle.MutableLiveData<java.lang.String> entryValue = null;
      // entry.valueLive != null
      boolean entryValueJavaLangObjectNull = false;

      // Both entry and valueLive are checked for null, so an edit made while no item or LiveData
      // is bound is dropped.
      entryJavaLangObjectNull = (entry) != (null);
      if (entryJavaLangObjectNull) {

        entryValue = entry.getValueLive();

        entryValueJavaLangObjectNull = (entryValue) != (null);
        if (entryValueJavaLangObjectNull) {

          // MutableLiveData.setValue must be called on the main thread, which is the thread
          // text-change callbacks arrive on.
          entryValue.setValue((java.lang.String) callbackArg_0);
        }
      }
    }
  };
  // dirty flag
  private long mDirtyFlags = -1L;
  // views
  @NonNull
  private final com.google.android.material.textfield.TextInputLayout inputLayout;

  public EditProfileEntryBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }
  private EditProfileEntryBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // One local field: the entry.valueLive LiveData, id 0.
    super(bindingComponent, root, 1
        , (android.widget.EditText) bindings[1]
        );
    // The input carries a bound expression, so its binding tag is cleared once the view is
    // captured.
    this.input.setTag(null);
    this.inputLayout = (com.google.android.material.textfield.TextInputLayout) bindings[0];
    this.inputLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 0x4 is inside every mask in executeBindings. A full invalidate therefore reapplies
        // the item properties, re-registers the LiveData, reloads the text and installs the
        // watcher.
        mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // 18 is the BR id setEntry passes to notifyPropertyChanged.
    boolean variableSet = true;
    // Any other id returns false, which tells the caller the variable does not belong to this
    // layout.
    if (18 == variableId) {
      setEntry((ProfileViewModel.SettingItem) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setEntry(@Nullable ProfileViewModel.SettingItem Entry) {
    this.mEntry = Entry;
    synchronized(this) {
      // Bit 0x2 falls inside both the 0x6 and 0x7 masks. A new entry therefore reapplies its
      // properties, swaps the LiveData observer and reloads the text, but does not reinstall the
      // watcher.
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(18);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Only local field 0, the valueLive LiveData, is observed. Returning true tells
    // ViewDataBinding to schedule a rebind.
    switch (localFieldId) {
      case 0 :
        return onEntryValueChanged((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
    }
    return false;
  }
  private boolean onEntryValueChanged(androidx.lifecycle.MutableLiveData<java.lang.String> EntryValue, int fieldId) {
    switch (fieldId) {
      // LiveData changes arrive with fieldId 0, and any other id is ignored.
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
    int entryMaxLines = 0;
    java.lang.String entryHint = null;
    int entryMinLines = 0;
    java.lang.String entryValueGetValue = null;
    boolean entryEnabled = false;
    androidx.lifecycle.MutableLiveData<java.lang.String> entryValue = null;
    int entryInputType = 0;
    com.prilavik.one.profile.viewmodels.ProfileViewModel.SettingItem entry = mEntry;

    // Example: a LiveData update sets only 0x1. Because 0x1 & 0x7 is nonzero, the text is reread;
    // because 0x1 & 0x6 is 0, the hint, line limits and input type are left as they are.
    if ((dirtyFlags & 0x7L) != 0) {

        if ((dirtyFlags & 0x6L) != 0) {

                if (entry != null) {
                    entryMaxLines = entry.getMaxLines();
                    entryHint = entry.getHint();
                    entryMinLines = entry.getMinLines();
                    entryEnabled = entry.getEditable();
                    entryInputType = entry.getInputType();
                }
        }
                // The LiveData is fetched on every pass that reaches here, not only under 0x6,
                // because updateLiveDataRegistration needs the current instance to keep or swap
                // its observer.
                if (entry != null) {
                    entryValue = entry.getValueLive();
                }

                // Passing null, when there is no entry or no LiveData, removes any previous
                // observer, so a replaced item's LiveData no longer triggers rebinds.
                updateLiveDataRegistration(0, entryValue);

                if (entryValue != null) {
                    entryValueGetValue = entryValue.getValue();
                }
    }

    if ((dirtyFlags & 0x6L) != 0) {
        this.input.setEnabled(entryEnabled);
        this.input.setMaxLines(entryMaxLines);
        this.input.setMinLines(entryMinLines);
        this.inputLayout.setHint(entryHint);
        if (getBuildSdkInt() >= 3) {
            this.input.setInputType(entryInputType);
        }
    }
    if ((dirtyFlags & 0x7L) != 0) {
        // TextViewBindingAdapter.setText skips the update when the text is unchanged. This keeps
        // the cursor in place when the value written by inputWatcher comes back through the
        // LiveData.
        TextViewBindingAdapter.setText(this.input, entryValueGetValue);
    }
    if ((dirtyFlags & 0x4L) != 0) {
        // The watcher is installed only on a full invalidate. The adapter tracks the previous
        // watcher, so a repeated install replaces it instead of stacking a second one.
        TextViewBindingAdapter.setTextWatcher(this.input, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, inputWatcher);
    }
  }
}
