package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavik.one.chat.view.adapters.ViewVisibility;
import com.prilavik.one.novant.R;
import com.prilavik.one.search.ui.SearchFragment;
import com.prilavik.one.search.viewmodel.SearchViewModel;

/**
 * Binds the search layout: four view-model LiveData fields (local ids 0 to 3) drive visibility and
 * query text, and the click handlers drive the back and clear buttons.
 */
public class SearchBinding extends SearchListBinding {

      private static final ViewDataBinding.IncludedLayouts sIncludes = null;
      /**
       * Views that have an id but no binding expression; the value is their slot in the bindings
       * array that mapBindings fills.
       */
      private static final SparseIntArray sViewsWithIds = new SparseIntArray();

      static {
            sViewsWithIds.put(R.id.toolbar, 6);
            sViewsWithIds.put(com.prilavik.one.R.id.progress_clear_holder, 7);
            sViewsWithIds.put(R.id.search_results, 8);
      }

      private PrimaryClickListener primaryListener;
      private SecondaryClickListener secondaryListener;
      // Writes the edited search text back into the view model's query
      private InverseBindingListener textCallback = new InverseBindingListener() {
            @Override
            public void onChange() {
                  String query = TextViewBindingAdapter.getTextString(searchInput);
                  // viewModel
                  SearchViewModel viewModel = mContactListViewModel;
                  // viewModel.query
                  androidx.lifecycle.p<String> queryLiveData = null;
                  // (viewModel != null)
                  boolean viewModelJavaLangObjectNull = false;
                  // (viewModel.query) != null
                  boolean viewModelQueryJavaLangObjectNull = false;

                  viewModelJavaLangObjectNull = (viewModel) != (null);
                  if (viewModelJavaLangObjectNull) {
                        queryLiveData = viewModel.getQuery();

                        viewModelQueryJavaLangObjectNull = (queryLiveData) != (null);
                        if (viewModelQueryJavaLangObjectNull) {
                              queryLiveData.b(query);
                        }
                  }
            }
      };
      /**
       * All bits set at start, so the first pass is treated as dirty; the constructor's
       * invalidateAll then replaces this with the full-rebind bit.
       */
      private long mDirtyFlags = -1L;
      private final ConstraintLayout rootLayout;
      private final ProgressBar progressBar;

      public SearchBinding(DataBindingComponent bindingComponent, View root) {
            this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
      }

      private SearchBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
            // The 4 is the count of LiveData fields watched through updateLiveDataRegistration;
            // each index used below must stay under it.
            super(bindingComponent, root, 4
                , (ImageView) bindings[1]
                , (RecyclerView) bindings[5]
                , (ImageView) bindings[4]
                , (FrameLayout) bindings[7]
                , (EditText) bindings[2]
                , (RecyclerView) bindings[8]
                , (LinearLayout) bindings[6]
                );
            this.avatarImage.setTag(null);
            this.contactList.setTag(null);
            this.clearImage.setTag(null);
            this.rootLayout = (ConstraintLayout) bindings[0];
            this.rootLayout.setTag(null);
            this.progressBar = (ProgressBar) bindings[3];
            this.progressBar.setTag(null);
            this.searchInput.setTag(null);
            setRootTag(root);
            // Forces the first executeBindings to bind every view and to attach the text watcher.
            invalidateAll();
      }

      @Override
      public void invalidateAll() {
            synchronized(this) {
                  // 0x40 is the full-rebind bit; every mask in executeBindings includes it, so
                  // each view is set again.
                  mDirtyFlags = 0x40L;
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
      public void setContactSearchViewModel(SearchFragment.ClickHandlers ContactSearchViewModel) {
            this.mContactSearchViewModel = ContactSearchViewModel;
            synchronized(this) {
                  // 0x10 marks the click handlers as changed, which rebinds only the two click
                  // listeners.
                  mDirtyFlags |= 0x10L;
            }
            notifyPropertyChanged(45);
            super.requestRebind();
      }
      @Override
      public void setContactListViewModel(SearchViewModel ContactListViewModel) {
            this.mContactListViewModel = ContactListViewModel;
            synchronized(this) {
                  // 0x20 marks the view model as changed; all four LiveData reads include this
                  // bit, so they are read and registered again.
                  mDirtyFlags |= 0x20L;
            }
            notifyPropertyChanged(20);
            super.requestRebind();
      }
      @Override
      protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
            // Indices match the updateLiveDataRegistration calls: 0 app bar, 1 submit, 2 query, 3
            // progress. Returning true asks for a rebind.
            switch (localFieldId) {
                  case 0 :
                        return onChangeViewModelAppBarVisible((LiveData<Boolean>) object, fieldId);
                  case 1 :
                        return onChangeViewModelSubmitEnabled((LiveData<Boolean>) object, fieldId);
                  case 2 :
                        return onChangeViewModelQuery((androidx.lifecycle.p<String>) object, fieldId);
                  case 3 :
                        return onChangeViewModelProgressVisible((LiveData<Boolean>) object, fieldId);
            }
            return false;
      }
      private boolean onChangeViewModelAppBarVisible(LiveData<Boolean> ViewModelAppBarVisible, int fieldId) {
            // Field id 0 means the LiveData value itself changed; any other id is ignored.
            if (fieldId == 0) {
                  synchronized(this) {
                        mDirtyFlags |= 0x1L;
                  }
                  return true;
            }
            return false;
      }
      private boolean onChangeViewModelSubmitEnabled(LiveData<Boolean> ViewModelSubmitEnabled, int fieldId) {
            if (fieldId == 0) {
                  synchronized(this) {
                        mDirtyFlags |= 0x2L;
                  }
                  return true;
            }
            return false;
      }
      private boolean onChangeViewModelQuery(androidx.lifecycle.p<String> ViewModelQuery, int fieldId) {
            if (fieldId == 0) {
                  synchronized(this) {
                        mDirtyFlags |= 0x4L;
                  }
                  return true;
            }
            return false;
      }
      private boolean onChangeViewModelProgressVisible(LiveData<Boolean> ViewModelProgressVisible, int fieldId) {
            if (fieldId == 0) {
                  synchronized(this) {
                        mDirtyFlags |= 0x8L;
                  }
                  return true;
            }
            return false;
      }

      @Override
      protected void executeBindings() {
            long dirtyFlags = 0;
            synchronized(this) {
                  // The flags are read and cleared under the lock, so a change arriving during
                  // binding sets new bits and triggers another pass instead of being lost.
                  dirtyFlags = mDirtyFlags;
                  mDirtyFlags = 0;
            }
            SearchFragment.ClickHandlers contactSearchViewModel = mContactSearchViewModel;
            SearchViewModel contactListViewModel = mContactListViewModel;
            // 0x50 is the handler bit (0x10) or the full-rebind bit (0x40).
            long listenerFlags = dirtyFlags & 0x50L;
            PrimaryClickListener contactSearchViewModelBackClick;
            SecondaryClickListener contactSearchViewModelClearClick;
            // With no handler, both listeners stay null, and setting them below removes any
            // earlier click listener.
            if (listenerFlags != 0 && contactSearchViewModel != null) {
                  if (primaryListener == null) {
                        primaryListener = new PrimaryClickListener();
                  }
                  // The forwarder objects are reused across passes; only the handler they point to
                  // is swapped.
                  contactSearchViewModelBackClick = primaryListener.setActionListener(contactSearchViewModel);
                  if (secondaryListener == null) {
                        secondaryListener = new SecondaryClickListener();
                  }
                  contactSearchViewModelClearClick = secondaryListener.setActionListener(contactSearchViewModel);
            } else {
                  contactSearchViewModelClearClick = null;
                  contactSearchViewModelBackClick = null;
            }

            Boolean contactListViewModelAppBarVisibleGetValue = null;
            Boolean contactListViewModelSubmitEnabledGetValue = null;
            String contactListViewModelQueryGetValue = null;
            Boolean contactListViewModelProgressVisibleGetValue = null;

            // 0x6f covers all four LiveData bits plus view-model and full rebind; the handler bit
            // alone skips every read.
            if ((dirtyFlags & 0x6fL) != 0) {
                  if ((dirtyFlags & 0x61L) != 0) {
                        // read viewModel.appBarVisible
                        LiveData<Boolean> contactListViewModelAppBarVisible = contactListViewModel != null
                            ? contactListViewModel.getLocalSearchActive()
                            : null;

                        // Re-registering under the same index drops the observer on a replaced
                        // LiveData, and passing null removes it.
                        updateLiveDataRegistration(0, contactListViewModelAppBarVisible);

                        if (contactListViewModelAppBarVisible != null) {
                              contactListViewModelAppBarVisibleGetValue = contactListViewModelAppBarVisible.getValue();
                        }
                  }
                  if ((dirtyFlags & 0x62L) != 0) {
                        // read viewModel.submitEnabled
                        LiveData<Boolean> contactListViewModelSubmitEnabled = contactListViewModel != null
                            ? contactListViewModel.getCanSearch()
                            : null;

                        updateLiveDataRegistration(1, contactListViewModelSubmitEnabled);

                        if (contactListViewModelSubmitEnabled != null) {
                              contactListViewModelSubmitEnabledGetValue = contactListViewModelSubmitEnabled.getValue();
                        }
                  }
                  if ((dirtyFlags & 0x64L) != 0) {
                        // read viewModel.query
                        androidx.lifecycle.p<String> contactListViewModelQueryLiveData = contactListViewModel != null
                            ? contactListViewModel.getQuery()
                            : null;

                        updateLiveDataRegistration(2, contactListViewModelQueryLiveData);

                        if (contactListViewModelQueryLiveData != null) {
                              contactListViewModelQueryGetValue = contactListViewModelQueryLiveData.getValue();
                        }
                  }
                  if ((dirtyFlags & 0x68L) != 0) {
                        // read viewModel.progressVisible
                        LiveData<Boolean> contactListViewModelProgressVisible = contactListViewModel != null
                            ? contactListViewModel.getSearchActive()
                            : null;

                        updateLiveDataRegistration(3, contactListViewModelProgressVisible);

                        if (contactListViewModelProgressVisible != null) {
                              contactListViewModelProgressVisibleGetValue = contactListViewModelProgressVisible.getValue();
                        }
                  }
            }

            // Listeners are set only when handler or full-rebind bits are dirty, so other updates
            // leave them in place.
            if (listenerFlags != 0) {
                  this.avatarImage.setOnClickListener(contactSearchViewModelBackClick);
                  this.clearImage.setOnClickListener(contactSearchViewModelClearClick);
            }
            if ((dirtyFlags & 0x61L) != 0) {
                  ViewVisibility.setVisibility(this.contactList, contactListViewModelAppBarVisibleGetValue);
            }
            if ((dirtyFlags & 0x62L) != 0) {
                  ViewVisibility.setVisibility(this.clearImage, contactListViewModelSubmitEnabledGetValue);
            }
            if ((dirtyFlags & 0x68L) != 0) {
                  ViewVisibility.setVisibility(this.progressBar, contactListViewModelProgressVisibleGetValue);
            }
            if ((dirtyFlags & 0x64L) != 0) {
                  // Setting the text here also calls textCallback through the watcher. The adapter
                  // skips unchanged text, which keeps the two-way loop from repeating.
                  TextViewBindingAdapter.setText(this.searchInput, contactListViewModelQueryGetValue);
            }
            // The watcher is attached only on a full rebind; adding it on every pass would stack
            // duplicate watchers.
            if ((dirtyFlags & 0x40L) != 0) {
                  TextViewBindingAdapter.setTextWatcher(this.searchInput, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, textCallback);
            }
      }
      // Listener Stub Implementations
      public static class PrimaryClickListener implements android.view.View.OnClickListener{
            private SearchFragment.ClickHandlers value;
            public PrimaryClickListener setActionListener(SearchFragment.ClickHandlers value) {
                  this.value = value;
                  // Returning null for a null handler lets the caller clear the view's listener
                  // rather than install one that would throw.
                  return value == null ? null : this;
            }
            @Override
            public void onClick(android.view.View view) {
                  // The value is non-null here, because a null value is never installed as a
                  // listener.
                  this.value.onBackClick(view);
            }
      }
      public static class SecondaryClickListener implements android.view.View.OnClickListener{
            private SearchFragment.ClickHandlers value;
            public SecondaryClickListener setActionListener(SearchFragment.ClickHandlers value) {
                  this.value = value;
                  return value == null ? null : this;
            }
            @Override
            public void onClick(android.view.View view) {
                  this.value.onClearClick(view);
            }
      }
}
