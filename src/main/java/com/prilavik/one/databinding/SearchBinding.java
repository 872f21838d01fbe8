/*
 * Binds the search screen to a SearchViewModel and a set of click handlers. Four LiveData values
 * from the view model (local search state, whether search is possible, the query text and search
 * activity) are registered as observed fields 0 to 3. A change to any of them sets its dirty bit
 * through onFieldChange and triggers a rebind. executeBindings re-reads only the dirty values,
 * toggles the list, clear icon and progress bar, and writes the query into the input. Edits flow
 * the other way, through textCallback into the query LiveData.
 */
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
 * Extends SearchListBinding, whose fields hold the bound views and the two variables used here.
 */
public class SearchBinding extends SearchListBinding {

      private static final ViewDataBinding.IncludedLayouts sIncludes = null;
      /**
       * The toolbar, clear holder and result list have ids but no expressions, so they take slots
       * 6 to 8 of the nine-slot array.
       */
      private static final SparseIntArray sViewsWithIds = new SparseIntArray();

      static {
            sViewsWithIds.put(R.id.toolbar, 6);
            sViewsWithIds.put(com.prilavik.one.R.id.progress_clear_holder, 7);
            sViewsWithIds.put(R.id.search_results, 8);
      }

      /**
       * Each wrapper is created the first time executeBindings needs it, then reused with whatever
       * handlers are current.
       */
      private PrimaryClickListener primaryListener;
      private SecondaryClickListener secondaryListener;
      // Writes the edited search text back into the view model's query
      private InverseBindingListener textCallback = new InverseBindingListener() {
            @Override
            public void onChange() {
                  // Reads the text now in the input. The write is skipped when there is no view
                  // model or it has no query LiveData.
                  String query = TextViewBindingAdapter.getTextString(searchInput);
                  // viewModel
                  SearchViewModel viewModel = mContactListViewModel;
                  // viewModel.query
                  androidx.lifecycle.MutableLiveData<String> queryLiveData = null;
                  // (viewModel != null)
                  boolean viewModelJavaLangObjectNull = false;
                  // (viewModel.query) != null
                  boolean viewModelQueryJavaLangObjectNull = false;

                  viewModelJavaLangObjectNull = (viewModel) != (null);
                  if (viewModelJavaLangObjectNull) {
                        queryLiveData = viewModel.getQuery();

                        viewModelQueryJavaLangObjectNull = (queryLiveData) != (null);
                        if (viewModelQueryJavaLangObjectNull) {
                              // Setting the query fires the registered observer, so
                              // onChangeViewModelQuery marks 0x4 and the next pass writes the same
                              // text back. TextViewBindingAdapter.setText leaves the view alone
                              // when the text is unchanged, which keeps typing from looping.
                              queryLiveData.setValue(query);
                        }
                  }
            }
      };
      /**
       * Bit map: 0x1 local search active, 0x2 can search, 0x4 query, 0x8 search active, 0x10 click
       * handlers, 0x20 view model, 0x40 full rebind. Starting at all ones keeps hasPendingBindings
       * true until the constructor narrows the flags to 0x40.
       */
      private long mDirtyFlags = -1L;
      private final ConstraintLayout rootLayout;
      private final ProgressBar progressBar;

      public SearchBinding(DataBindingComponent bindingComponent, View root) {
            this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
      }

      /**
       * The 4 passed up matches the four LiveData slots that updateLiveDataRegistration fills.
       * Slots 0 (root) and 3 (progress bar) are kept here, and the rest go to the base class.
       */
      private SearchBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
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
            this.channelList.setTag(null);
            this.clearImage.setTag(null);
            this.rootLayout = (ConstraintLayout) bindings[0];
            this.rootLayout.setTag(null);
            this.progressBar = (ProgressBar) bindings[3];
            this.progressBar.setTag(null);
            this.searchInput.setTag(null);
            setRootTag(root);
            invalidateAll();
      }

      @Override
      public void invalidateAll() {
            synchronized(this) {
                  // 0x40 is in every mask in executeBindings. A full rebind therefore re-reads all
                  // four LiveData and re-sets the click listeners and the text watcher.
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
      public boolean setVariable(int variableId, Object variable)  {
            // 45 and 20 are the BR ids the setters pass to notifyPropertyChanged.
            boolean variableSet = true;
            // A value of the wrong type throws ClassCastException; unknown ids return false.
            if (45 == variableId) {
                  setClickHandlers((SearchFragment.ClickHandlers) variable);
            }
            else if (20 == variableId) {
                  setContactListViewModel((SearchViewModel) variable);
            }
            else {
                  variableSet = false;
            }
            return variableSet;
      }

      @Override
      public void setClickHandlers(SearchFragment.ClickHandlers ClickHandlers) {
            this.mClickHandlers = ClickHandlers;
            synchronized(this) {
                  // Only the listener mask 0x50 reads this bit, so changing the handlers leaves
                  // the LiveData registrations alone.
                  mDirtyFlags |= 0x10L;
            }
            notifyPropertyChanged(45);
            super.requestRebind();
      }
      @Override
      public void setContactListViewModel(SearchViewModel ContactListViewModel) {
            this.mContactListViewModel = ContactListViewModel;
            synchronized(this) {
                  // This bit is in masks 0x61, 0x62, 0x64 and 0x68. Swapping the view model
                  // therefore re-reads and re-registers all four LiveData.
                  mDirtyFlags |= 0x20L;
            }
            notifyPropertyChanged(20);
            super.requestRebind();
      }
      @Override
      protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
            // Indices match the updateLiveDataRegistration calls: 0 local search, 1 can search, 2
            // query, 3 search active. Returning true asks for a rebind.
            switch (localFieldId) {
                  case 0 :
                        return onChangeViewModelLocalSearchActive((LiveData<Boolean>) object, fieldId);
                  case 1 :
                        return onChangeViewModelCanSearch((LiveData<Boolean>) object, fieldId);
                  case 2 :
                        return onChangeViewModelQuery((androidx.lifecycle.MutableLiveData<String>) object, fieldId);
                  case 3 :
                        return onChangeViewModelSearchActive((LiveData<Boolean>) object, fieldId);
            }
            // Unknown local field ids do not request a rebind.
            return false;
      }
      private boolean onChangeViewModelLocalSearchActive(LiveData<Boolean> ViewModelLocalSearchActive, int fieldId) {
            // A LiveData change arrives with fieldId 0, the whole-object id, so only that marks
            // the value dirty. Returning true makes ViewDataBinding schedule a rebind.
            if (fieldId == 0) {
                  synchronized(this) {
                        mDirtyFlags |= 0x1L;
                  }
                  return true;
            }
            return false;
      }
      private boolean onChangeViewModelCanSearch(LiveData<Boolean> ViewModelCanSearch, int fieldId) {
            if (fieldId == 0) {
                  synchronized(this) {
                        mDirtyFlags |= 0x2L;
                  }
                  return true;
            }
            return false;
      }
      private boolean onChangeViewModelQuery(androidx.lifecycle.MutableLiveData<String> ViewModelQuery, int fieldId) {
            if (fieldId == 0) {
                  synchronized(this) {
                        mDirtyFlags |= 0x4L;
                  }
                  return true;
            }
            return false;
      }
      private boolean onChangeViewModelSearchActive(LiveData<Boolean> ViewModelSearchActive, int fieldId) {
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
                  dirtyFlags = mDirtyFlags;
                  mDirtyFlags = 0;
            }
            SearchFragment.ClickHandlers clickHandlers = mClickHandlers;
            SearchViewModel contactListViewModel = mContactListViewModel;
            // Mask 0x50 means the handlers changed or a full rebind is due. Example:
            // setClickHandlers(null) sets 0x10, listenerFlags is 0x10, and the else branch leaves
            // both listeners null, so the back and clear icons lose their listeners below.
            long listenerFlags = dirtyFlags & 0x50L;
            PrimaryClickListener clickHandlersBackClick;
            SecondaryClickListener clickHandlersClearClick;
            if (listenerFlags != 0 && clickHandlers != null) {
                  if (primaryListener == null) {
                        primaryListener = new PrimaryClickListener();
                  }
                  // Both wrappers get the same handlers; they differ only in which handler method
                  // a click calls.
                  clickHandlersBackClick = primaryListener.setActionListener(clickHandlers);
                  if (secondaryListener == null) {
                        secondaryListener = new SecondaryClickListener();
                  }
                  clickHandlersClearClick = secondaryListener.setActionListener(clickHandlers);
            } else {
                  clickHandlersClearClick = null;
                  clickHandlersBackClick = null;
            }

            Boolean contactListViewModelLocalSearchActiveGetValue = null;
            Boolean contactListViewModelCanSearchGetValue = null;
            String contactListViewModelQueryGetValue = null;
            Boolean contactListViewModelSearchActiveGetValue = null;

            // 0x6f covers every bit except 0x10, so a change to the click handlers alone skips all
            // LiveData reads.
            if ((dirtyFlags & 0x6fL) != 0) {
                  if ((dirtyFlags & 0x61L) != 0) {
                        // read viewModel.localSearchActive
                        LiveData<Boolean> contactListViewModelLocalSearchActive = contactListViewModel != null
                            ? contactListViewModel.getLocalSearchActive()
                            : null;

                        // Registering a null LiveData drops the observer held in slot 0. An old
                        // view model's value then stops triggering rebinds here.
                        updateLiveDataRegistration(0, contactListViewModelLocalSearchActive);

                        if (contactListViewModelLocalSearchActive != null) {
                              // getValue is null while the LiveData holds nothing, and that null
                              // is passed to ViewVisibility.setVisibility as it is.
                              contactListViewModelLocalSearchActiveGetValue = contactListViewModelLocalSearchActive.getValue();
                        }
                  }
                  if ((dirtyFlags & 0x62L) != 0) {
                        // read viewModel.canSearch
                        LiveData<Boolean> contactListViewModelCanSearch = contactListViewModel != null
                            ? contactListViewModel.getCanSearch()
                            : null;

                        updateLiveDataRegistration(1, contactListViewModelCanSearch);

                        if (contactListViewModelCanSearch != null) {
                              contactListViewModelCanSearchGetValue = contactListViewModelCanSearch.getValue();
                        }
                  }
                  if ((dirtyFlags & 0x64L) != 0) {
                        // read viewModel.query
                        androidx.lifecycle.MutableLiveData<String> contactListViewModelQueryLiveData = contactListViewModel != null
                            ? contactListViewModel.getQuery()
                            : null;

                        updateLiveDataRegistration(2, contactListViewModelQueryLiveData);

                        if (contactListViewModelQueryLiveData != null) {
                              contactListViewModelQueryGetValue = contactListViewModelQueryLiveData.getValue();
                        }
                  }
                  if ((dirtyFlags & 0x68L) != 0) {
                        // read viewModel.searchActive
                        LiveData<Boolean> contactListViewModelSearchActive = contactListViewModel != null
                            ? contactListViewModel.getSearchActive()
                            : null;

                        updateLiveDataRegistration(3, contactListViewModelSearchActive);

                        if (contactListViewModelSearchActive != null) {
                              contactListViewModelSearchActiveGetValue = contactListViewModelSearchActive.getValue();
                        }
                  }
            }

            // Runs even when clickHandlers is null, so the icons' listeners are cleared instead of
            // still reaching the old handlers.
            if (listenerFlags != 0) {
                  this.avatarImage.setOnClickListener(clickHandlersBackClick);
                  this.clearImage.setOnClickListener(clickHandlersClearClick);
            }
            if ((dirtyFlags & 0x61L) != 0) {
                  ViewVisibility.setVisibility(this.channelList, contactListViewModelLocalSearchActiveGetValue);
            }
            if ((dirtyFlags & 0x62L) != 0) {
                  ViewVisibility.setVisibility(this.clearImage, contactListViewModelCanSearchGetValue);
            }
            if ((dirtyFlags & 0x68L) != 0) {
                  ViewVisibility.setVisibility(this.progressBar, contactListViewModelSearchActiveGetValue);
            }
            // Example: the query LiveData changes to "ab". Bit 0x4 is set, so only the query read
            // and this write run, and the visibility branches are skipped.
            if ((dirtyFlags & 0x64L) != 0) {
                  TextViewBindingAdapter.setText(this.searchInput, contactListViewModelQueryGetValue);
            }
            // The watcher is installed only on a full rebind. It then stays on the input and calls
            // textCallback after each edit.
            if ((dirtyFlags & 0x40L) != 0) {
                  TextViewBindingAdapter.setTextWatcher(this.searchInput, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, textCallback);
            }
      }
      // Listener Stub Implementations
      public static class PrimaryClickListener implements android.view.View.OnClickListener{
            /**
             * The handlers a back click is sent to, replaced each time the handlers bit is bound.
             */
            private SearchFragment.ClickHandlers value;
            /**
             * Returns null for null handlers; executeBindings calls it only with non-null
             * handlers, so there it returns this.
             */
            public PrimaryClickListener setActionListener(SearchFragment.ClickHandlers value) {
                  this.value = value;
                  return value == null ? null : this;
            }
            @Override
            public void onClick(android.view.View view) {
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
                  // Same wrapping as the back click, but calls the clear-click method.
                  this.value.onClearClick(view);
            }
      }
}
