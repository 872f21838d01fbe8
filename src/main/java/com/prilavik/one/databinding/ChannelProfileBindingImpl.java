/*
 * Binds a channel profile screen to a ProfileViewModel and a ProfileFragment.Handlers object, and
 * keeps its title, subtitle, description, action buttons and subscribe button in step with the
 * model. Each variable setter and each observed LiveData sets one bit in a shared dirty mask and
 * requests a rebind. executeBindings then takes and clears that mask under the lock and updates
 * only the views whose bits are set. Ten LiveData slots, 0 to 9, are registered during a bind.
 * Their changes come back through onFieldChange, which sets the matching bit and so schedules the
 * next pass. Seven small listener classes forward clicks to the handler methods and are reused
 * across passes.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.Barrier;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prilavik.one.R;
import com.prilavik.one.chat.view.adapters.ViewVisibility;
import com.prilavik.one.profile.view.ui.ProfileFragment;
import com.prilavik.one.profile.viewmodels.ProfileViewModel;

public class ChannelProfileBindingImpl extends ProfileBinding  {

    /**
     * The layout has no included sub-layouts, so none are passed to mapBindings.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots 11 to 21 of the bindings array for views found by id rather than by a
     * binding tag. The constructor then reads each view from its slot and casts it.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appbar_background, 11);
        sViewsWithIds.put(R.id.interactions, 12);
        sViewsWithIds.put(R.id.toolbar_height, 13);
        sViewsWithIds.put(com.prilavik.one.novant.R.id.banner, 14);
        sViewsWithIds.put(R.id.darkener, 15);
        sViewsWithIds.put(com.prilavik.one.novant.R.id.profile, 16);
        sViewsWithIds.put(R.id.barrier, 17);
        sViewsWithIds.put(R.id.description_container, 18);
        sViewsWithIds.put(com.prilavik.one.novant.R.id.refresh, 19);
        sViewsWithIds.put(com.prilavik.one.novant.R.id.card_stream, 20);
        sViewsWithIds.put(com.prilavik.one.novant.R.id.no_items_view, 21);
    }
    // listeners
    private ProfileClickListenerA mListenerA;
    /**
     * Each of these listener fields is created on the first pass that has non-null handlers and
     * then reused. Later passes only swap the handlers it points to.
     */
    private ProfileClickListenerB mListenerB;
    private ProfileClickListenerC mListenerC;
    private ProfileClickListenerD mListenerD;
    private ProfileClickListenerE mListenerE;
    private ProfileClickListenerF mListenerF;
    private ProfileClickListenerG mListenerG;
    // views
    private final MotionLayout mboundView0;
    // dirty flag
    private long mDirtyFlags = -1L;

    public ChannelProfileBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 22 is the size of the bindings array: slot 0 is the root, slots 1 to 10 are tagged views
        // and slots 11 to 21 come from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 22, sIncludes, sViewsWithIds));
    }
    private ChannelProfileBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 10 is the number of observed local fields, one for each LiveData slot from 0 to 9 in
        // onFieldChange. The array indexes must line up with the slots set in sViewsWithIds and
        // the layout tags.
        super(bindingComponent, root, 10
            , (View) bindings[11]
            , (ImageButton) bindings[10]
            , (ImageFilterView) bindings[14]
            , (Barrier) bindings[17]
            , (ImageView) bindings[5]
            , (RecyclerView) bindings[20]
            , (View) bindings[15]
            , (TextView) bindings[9]
            , (LinearLayout) bindings[18]
            , (Button) bindings[1]
            , (LinearLayout) bindings[12]
            , (ImageView) bindings[3]
            , (TextView) bindings[21]
            , (ImageView) bindings[16]
            , (SwipeRefreshLayout) bindings[19]
            , (ImageView) bindings[4]
            , (ImageView) bindings[6]
            , (Button) bindings[2]
            , (TextView) bindings[8]
            , (TextView) bindings[7]
            , (View) bindings[13]
            );
        // mapBindings has already found these views by their tags, so the tags are cleared to give
        // the views' tag slots back.
        this.back.setTag(null);
        this.callPhone.setTag(null);
        this.description.setTag(null);
        this.editButton.setTag(null);
        this.mboundView0 = (MotionLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.newChat.setTag(null);
        this.sendMail.setTag(null);
        this.settings.setTag(null);
        this.subscribeButton.setTag(null);
        this.subtitle.setTag(null);
        this.title.setTag(null);
        // Links the root view to this binding so it can be looked up from the view later.
        setRootTag(root);
        // Schedules the first full bind; the view model and handlers may still be null at that
        // point.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1000 is part of every mask tested in executeBindings, so one pass refreshes
                // every view. It replaces the mask instead of OR-ing into it because the full pass
                // already covers any other pending bits.
                mDirtyFlags = 0x1000L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including one set by a LiveData change, means a pass is still owed.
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
        // The cast follows the id, so an object of the wrong type for id 45 or 20 throws
        // ClassCastException. Unknown ids return false so the caller knows this layout has no such
        // variable.
        if (45 == variableId) {
            setProfileActions((ProfileFragment.Handlers) variable);
        }
        else if (20 == variableId) {
            setViewModel((ProfileViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setProfileActions(ProfileFragment.Handlers ProfileActions) {
        // The field is stored before the flag and the rebind request so the next pass reads the
        // new handlers.
        this.mProfileActions = ProfileActions;
        synchronized(this) {
            // Bit 0x400 lies inside the listener masks 0x1c00, 0x1400 and 0x1c40, so all seven
            // click listeners are rebuilt against the new handlers.
            mDirtyFlags |= 0x400L;
        }
        notifyPropertyChanged(45);
        super.requestRebind();
    }
    @Override
    public void setViewModel(ProfileViewModel ViewModel) {
        // A new view model brings new LiveData objects, so every one must be fetched and
        // registered again.
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x800 lies inside every view-model mask (0x1801, 0x1802 and so on), so each of
            // the ten slots is re-read and re-registered on the next pass.
            mDirtyFlags |= 0x800L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateLiveDataRegistration. Slot n sets dirty bit
        // 1<<n, for example slot 5 (name) sets 0x20. Unknown slots report no change.
        switch (localFieldId) {
            case 0 :
                return onDataChanged0((LiveData<Boolean>) object, fieldId);
            case 1 :
                return onDataChanged1((LiveData<Boolean>) object, fieldId);
            case 2 :
                return onDataChanged2((LiveData<Boolean>) object, fieldId);
            case 3 :
                return onDataChanged3((LiveData<String>) object, fieldId);
            case 4 :
                return onDataChanged4((LiveData<Boolean>) object, fieldId);
            case 5 :
                return onDataChanged5((LiveData<String>) object, fieldId);
            case 6 :
                return onDataChanged6((LiveData<Boolean>) object, fieldId);
            case 7 :
                return onDataChanged7((LiveData<Boolean>) object, fieldId);
            case 8 :
                return onDataChanged8((LiveData<Boolean>) object, fieldId);
            case 9 :
                return onDataChanged9((LiveData<String>) object, fieldId);
        }
        // Slots outside 0 to 9 are never registered, so they cannot mark anything dirty.
        return false;
    }
    /**
     * Only fieldId 0, the whole-value change of the LiveData, marks the slot dirty. A true return
     * is what makes the base class request a rebind; any other id returns false and nothing runs.
     * Slot 0 is subscribed state, bit 0x1, which selects the subscribe button's text.
     */
    private boolean onDataChanged0(LiveData<Boolean> ViewModelSubscribed, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 1, canChat: bit 0x2, read by the 0x1802 blocks that show or hide newChat.
     */
    private boolean onDataChanged1(LiveData<Boolean> ViewModelCanChat, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 2, hasDescription: bit 0x4, read by the 0x1804 blocks that show or hide the
     * description.
     */
    private boolean onDataChanged2(LiveData<Boolean> ViewModelHasDescription, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 3, subtitle text: bit 0x8, read by the 0x1808 blocks that set the subtitle's text.
     */
    private boolean onDataChanged3(LiveData<String> ViewModelSubtitle, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 4, optional: bit 0x10, read by the 0x1810 blocks that show or hide subscribeButton.
     */
    private boolean onDataChanged4(LiveData<Boolean> ViewModelOptional, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onDataChanged5(LiveData<String> ViewModelName, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 6, subscribeEnabled: bit 0x40, used by the 0x1840 and 0x1c40 blocks, which set
     * subscribeButton's enabled state and click wiring.
     */
    private boolean onDataChanged6(LiveData<Boolean> ViewModelSubscribeEnabled, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 7, hasSubtitle: bit 0x80, read by the 0x1880 blocks that show or hide the subtitle
     * view.
     */
    private boolean onDataChanged7(LiveData<Boolean> ViewModelHasSubtitle, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 8, hasPhone: bit 0x100, read by the 0x1900 blocks that show or hide callPhone.
     */
    private boolean onDataChanged8(LiveData<Boolean> ViewModelHasPhone, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 9, email: bit 0x200, read by the 0x1a00 blocks that show or hide sendMail.
     */
    private boolean onDataChanged9(LiveData<String> ViewModelEmail, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The mask is copied and reset under the lock. A change that arrives during this pass sets
        // fresh bits and leads to another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Both variables are read once, so every step of this pass uses the same handlers and view
        // model, even if a setter runs meanwhile.
        ProfileFragment.Handlers profileActions = mProfileActions;
        ProfileViewModel viewModel = mViewModel;
        // Each local keeps its null or false default when its read block is skipped. The view
        // update that uses it is skipped too, because every update's mask is a subset of the mask
        // that computed its value. For example, ownProfile is read under 0x1c00 and used under
        // 0x1800 and 0x1c00.
        ProfileClickListenerA profileActionsOnEditClickedAndroidViewViewOnClickListener = null;
        ProfileClickListenerE profileActionsOnNewChatClickedAndroidViewViewOnClickListener = null;
        ProfileClickListenerF profileActionsOnEmailClickedAndroidViewViewOnClickListener = null;
        ProfileClickListenerG profileActionsOnBackClickedAndroidViewViewOnClickListener = null;
        ProfileClickListenerC profileActionsOnCallClickedAndroidViewViewOnClickListener = null;
        ProfileClickListenerB profileActionsOnSettingsClickedAndroidViewViewOnClickListener = null;
        ProfileClickListenerD profileActionsOnSubscribeClickedAndroidViewViewOnClickListener = null;
        String viewModelSubscribeButtonText = null;
        Boolean viewModelCanChat = null;
        boolean viewModelOwnProfile = false;
        boolean viewModelEmailJavaLangObjectNull = false;
        Boolean viewModelHasPhone = null;
        Boolean viewModelHasDescription = null;
        Boolean viewModelOptional = null;
        String viewModelSubtitle = null;
        String viewModelName = null;
        Boolean viewModelHasSubtitle = null;
        boolean viewModelSubscribeEnabled = false;

        // 0x1c40 is handlers (0x400), view model (0x800), full rebind (0x1000) and
        // subscribeEnabled (0x40).
        if ((dirtyFlags & 0x1c40L) != 0) {
                // Under 0x1c00 the edit listener is also rebuilt when only the view model changes,
                // since its click wiring is applied together with ownProfile under the same mask.
                if ((dirtyFlags & 0x1c00L) != 0 && profileActions != null) {
                    // read profileActions::onEditClicked
                    profileActionsOnEditClickedAndroidViewViewOnClickListener = (((mListenerA == null) ? (mListenerA = new ProfileClickListenerA()) : mListenerA).setValue(profileActions));
                }
                // Under 0x1400 only new handlers or a full rebind rebuild these five. With null
                // handlers they stay null, and the setOnClickListener calls further down then
                // remove any earlier clicks.
                if ((dirtyFlags & 0x1400L) != 0 && profileActions != null) {
                    // read profileActions::onSettingsClicked
                    profileActionsOnSettingsClickedAndroidViewViewOnClickListener = (((mListenerB == null) ? (mListenerB = new ProfileClickListenerB()) : mListenerB).setValue(profileActions));
                    // read profileActions::onCallClicked
                    profileActionsOnCallClickedAndroidViewViewOnClickListener = (((mListenerC == null) ? (mListenerC = new ProfileClickListenerC()) : mListenerC).setValue(profileActions));
                    // read profileActions::onNewChatClicked
                    profileActionsOnNewChatClickedAndroidViewViewOnClickListener = (((mListenerE == null) ? (mListenerE = new ProfileClickListenerE()) : mListenerE).setValue(profileActions));
                    // read profileActions::onEmailClicked
                    profileActionsOnEmailClickedAndroidViewViewOnClickListener = (((mListenerF == null) ? (mListenerF = new ProfileClickListenerF()) : mListenerF).setValue(profileActions));
                    // read profileActions::onBackClicked
                    profileActionsOnBackClickedAndroidViewViewOnClickListener = (((mListenerG == null) ? (mListenerG = new ProfileClickListenerG()) : mListenerG).setValue(profileActions));
                }
                // Unlike the other listeners, this one is rebuilt whenever the outer 0x1c40 mask
                // fires, with no narrower check. That mask includes the subscribe-enabled LiveData
                // bit 0x40.
                if (profileActions != null) {
                    // read profileActions::onSubscribeClicked
                    profileActionsOnSubscribeClickedAndroidViewViewOnClickListener = (((mListenerD == null) ? (mListenerD = new ProfileClickListenerD()) : mListenerD).setValue(profileActions));
                }
        }
        // 0x1fff covers all thirteen bits in use, so any pending change reaches the view-model
        // reads.
        if ((dirtyFlags & 0x1fffL) != 0) {

                if ((dirtyFlags & 0x1801L) != 0) {
                        // read viewModel.isSubscribed
                        LiveData<Boolean> viewModelSubscribed = ((viewModel != null) ? viewModel.isSubscribed() : null);
                    // Registering slot 0 makes later changes to this LiveData come back as
                    // onFieldChange(0, ...). With a null view model, null is registered, so the
                    // slot has no LiveData to observe.
                    updateLiveDataRegistration(0, viewModelSubscribed);


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.isSubscribed.getValue())
                    boolean subscribed = ViewDataBinding.safeUnbox(viewModelSubscribed != null ? viewModelSubscribed.getValue() : null);
                if((dirtyFlags& 0x1801L) != 0) {
                    if(subscribed) {
                            dirtyFlags |= 0x4000L;
                    }
                    else {
                            dirtyFlags |= 0x2000L;
                    }
                }


                    // The button label comes from subscribeButton's resources, so it follows that
                    // view's configuration and locale.
                    if (subscribed) {
                            // Example: isSubscribed holds true, so subscribed is true and the
                            // label becomes channel_profile_unsubscribe; a null or false value
                            // gives channel_profile_subscribe.
                            viewModelSubscribeButtonText = subscribeButton.getResources().getString(R.string.channel_profile_unsubscribe);
                    }
                    else {
                            viewModelSubscribeButtonText = subscribeButton.getResources().getString(R.string.channel_profile_subscribe);
                    }
                }

            if ((dirtyFlags & 0x1802L) != 0) {
                        // read viewModel.canChat
                        LiveData<Boolean> viewModelCanChatData = ((viewModel != null) ? viewModel.getCanChat() : null);
                    updateLiveDataRegistration(1, viewModelCanChatData);


                    // Without a view model, or with no LiveData, viewModelCanChat stays null and
                    // that null is what ViewVisibility receives.
                    if (viewModelCanChatData != null) {
                        viewModelCanChat = viewModelCanChatData.getValue();
                    }
                }

            if ((dirtyFlags & 0x1804L) != 0) {
                        // read viewModel.hasDescription
                        LiveData<Boolean> viewModelHasDescriptionData = ((viewModel != null) ? viewModel.getHasDescription() : null);
                    updateLiveDataRegistration(2, viewModelHasDescriptionData);


                    // A Boolean that may be null is kept as it is and passed to ViewVisibility
                    // without unboxing.
                    if (viewModelHasDescriptionData != null) {
                        viewModelHasDescription = viewModelHasDescriptionData.getValue();
                    }
                }

            if ((dirtyFlags & 0x1808L) != 0) {
                        // read viewModel.subtitle
                        LiveData<String> viewModelSubtitleData = ((viewModel != null) ? viewModel.getSubtitle() : null);
                    updateLiveDataRegistration(3, viewModelSubtitleData);


                    // The subtitle string may stay null and is passed to setText as is.
                    if (viewModelSubtitleData != null) {
                        viewModelSubtitle = viewModelSubtitleData.getValue();
                    }
                }

            if ((dirtyFlags & 0x1810L) != 0) {
                        // read viewModel.optional
                        LiveData<Boolean> viewModelOptionalData = ((viewModel != null) ? viewModel.getOptional() : null);
                    updateLiveDataRegistration(4, viewModelOptionalData);


                    if (viewModelOptionalData != null) {
                        viewModelOptional = viewModelOptionalData.getValue();
                    }
                }

            // isOwnProfile is a plain getter, not LiveData, so it is re-read only when the
            // handlers, the view model, or everything changes.
            if ((dirtyFlags & 0x1c00L) != 0 && viewModel != null) {
                        // read viewModel.isOwnProfile
                        viewModelOwnProfile = viewModel.isOwnProfile();
                }

            // Slot 5 feeds the title view; a name change alone (0x20) runs only this block and the
            // title update.
            if ((dirtyFlags & 0x1820L) != 0) {
                        // read viewModel.name
                        LiveData<String> viewModelNameData = ((viewModel != null) ? viewModel.getName() : null);
                    updateLiveDataRegistration(5, viewModelNameData);


                    if (viewModelNameData != null) {
                        viewModelName = viewModelNameData.getValue();
                    }
                }

            // Because 0x1c40 includes the handlers bit, a handlers change also re-reads and
            // re-registers slot 6, which the subscribe click wiring under the same mask depends
            // on.
            if ((dirtyFlags & 0x1c40L) != 0) {
                        // read viewModel.subscribeEnabled
                        LiveData<Boolean> viewModelSubscribeEnabledData = ((viewModel != null) ? viewModel.getSubscribeEnabled() : null);
                    updateLiveDataRegistration(6, viewModelSubscribeEnabledData);


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.subscribeEnabled.getValue())
                    viewModelSubscribeEnabled = ViewDataBinding.safeUnbox(viewModelSubscribeEnabledData != null ? viewModelSubscribeEnabledData.getValue() : null);
                }

            if ((dirtyFlags & 0x1880L) != 0) {
                        // read viewModel.hasSubtitle
                        LiveData<Boolean> viewModelHasSubtitleData = ((viewModel != null) ? viewModel.getHasSubtitle() : null);
                    updateLiveDataRegistration(7, viewModelHasSubtitleData);


                    if (viewModelHasSubtitleData != null) {
                        viewModelHasSubtitle = viewModelHasSubtitleData.getValue();
                    }
                }

            if ((dirtyFlags & 0x1900L) != 0) {
                        // read viewModel.hasPhone
                        LiveData<Boolean> viewModelHasPhoneData = ((viewModel != null) ? viewModel.getHasPhone() : null);
                    updateLiveDataRegistration(8, viewModelHasPhoneData);


                    if (viewModelHasPhoneData != null) {
                        viewModelHasPhone = viewModelHasPhoneData.getValue();
                    }
                }

            if ((dirtyFlags & 0x1a00L) != 0) {
                        // read viewModel.email
                        LiveData<String> viewModelEmailData = ((viewModel != null) ? viewModel.getEmail() : null);
                    updateLiveDataRegistration(9, viewModelEmailData);


                    // read viewModel.email.getValue() != null
                    viewModelEmailJavaLangObjectNull = (viewModelEmailData != null ? viewModelEmailData.getValue() : null) != null;
                }
        }
        if ((dirtyFlags & 0x1400L) != 0) {

            // These five share mask 0x1400 with their creation above, so they change only when the
            // handlers change or on a full rebind.
            this.back.setOnClickListener(profileActionsOnBackClickedAndroidViewViewOnClickListener);
            this.callPhone.setOnClickListener(profileActionsOnCallClickedAndroidViewViewOnClickListener);
            this.newChat.setOnClickListener(profileActionsOnNewChatClickedAndroidViewViewOnClickListener);
            this.sendMail.setOnClickListener(profileActionsOnEmailClickedAndroidViewViewOnClickListener);
            this.settings.setOnClickListener(profileActionsOnSettingsClickedAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0x1900L) != 0) {

            // callPhone follows hasPhone, which may be null when the view model or its value is
            // missing.
            ViewVisibility.setVisibility(this.callPhone, viewModelHasPhone);
        }
        if ((dirtyFlags & 0x1804L) != 0) {

            ViewVisibility.setVisibility(this.description, viewModelHasDescription);
        }
        // These views depend on the plain getter only, so they refresh just on a view model change
        // (0x800) or a full rebind (0x1000).
        if ((dirtyFlags & 0x1800L) != 0) {

            // Without a view model, ownProfile stays false, so the edit button and settings take
            // the hidden form and the edit button is disabled.
            ViewVisibility.setVisibility(this.editButton, viewModelOwnProfile);
            this.editButton.setEnabled(viewModelOwnProfile);
            ViewVisibility.setVisibility(this.settings, viewModelOwnProfile);
        }
        if ((dirtyFlags & 0x1a00L) != 0) {

            // Receives the non-null test computed above rather than the email itself.
            ViewVisibility.setVisibility(this.sendMail, viewModelEmailJavaLangObjectNull);
        }
        if ((dirtyFlags & 0x1c00L) != 0) {

            // The listener is attached together with the clickable flag, so only the own profile's
            // edit button takes clicks.
            ViewBindingAdapter.setOnClick(this.editButton, profileActionsOnEditClickedAndroidViewViewOnClickListener, viewModelOwnProfile);
        }
        if ((dirtyFlags & 0x1802L) != 0) {

            // newChat follows canChat.
            ViewVisibility.setVisibility(this.newChat, viewModelCanChat);
        }
        if ((dirtyFlags & 0x1810L) != 0) {

            // Visibility follows optional; whether the button is enabled and clickable is set
            // separately just below.
            ViewVisibility.setVisibility(this.subscribeButton, viewModelOptional);
        }
        if ((dirtyFlags & 0x1840L) != 0) {

            // A null or missing subscribeEnabled value unboxes to false, so the button starts
            // disabled.
            this.subscribeButton.setEnabled(viewModelSubscribeEnabled);
        }
        if ((dirtyFlags & 0x1801L) != 0) {

            // The text is the resource string picked from subscribed above.
            TextViewBindingAdapter.setText(this.subscribeButton, viewModelSubscribeButtonText);
        }
        if ((dirtyFlags & 0x1c40L) != 0) {

            // The subscribe button is clickable only while the enabled LiveData is true.
            ViewBindingAdapter.setOnClick(this.subscribeButton, profileActionsOnSubscribeClickedAndroidViewViewOnClickListener, viewModelSubscribeEnabled);
        }
        if ((dirtyFlags & 0x1880L) != 0) {

            // Visibility of the subtitle follows hasSubtitle, while its text follows the separate
            // subtitle LiveData just below.
            ViewVisibility.setVisibility(this.subtitle, viewModelHasSubtitle);
        }
        if ((dirtyFlags & 0x1808L) != 0) {

            // Text and visibility of the subtitle are driven by two different slots, 3 and 7.
            TextViewBindingAdapter.setText(this.subtitle, viewModelSubtitle);
        }
        if ((dirtyFlags & 0x1820L) != 0) {

            // The title view shows the name LiveData (slot 5).
            TextViewBindingAdapter.setText(this.title, viewModelName);
        }
    }
    // Listener Stub Implementations
    public static class ProfileClickListenerA implements View.OnClickListener{
        private ProfileFragment.Handlers value;
        /**
         * Returns null for null handlers, so the view gets no listener instead of one that would
         * call into null.
         */
        public ProfileClickListenerA setValue(ProfileFragment.Handlers value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View arg0) {
            // Clicks go straight to the handlers stored by the last setValue; the listener is
            // attached only after a non-null value was set.
            this.value.onEditClicked(arg0); 
        }
    }
    /**
     * Forwards clicks on settings to onSettingsClicked.
     */
    public static class ProfileClickListenerB implements View.OnClickListener{
        private ProfileFragment.Handlers value;
        public ProfileClickListenerB setValue(ProfileFragment.Handlers value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View arg0) {
            this.value.onSettingsClicked(arg0); 
        }
    }
    /**
     * Forwards clicks on callPhone to onCallClicked.
     */
    public static class ProfileClickListenerC implements View.OnClickListener{
        private ProfileFragment.Handlers value;
        public ProfileClickListenerC setValue(ProfileFragment.Handlers value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View arg0) {
            this.value.onCallClicked(arg0); 
        }
    }
    /**
     * Forwards subscribe clicks to onSubscribeClicked; it is attached together with the enabled
     * flag.
     */
    public static class ProfileClickListenerD implements View.OnClickListener{
        private ProfileFragment.Handlers value;
        public ProfileClickListenerD setValue(ProfileFragment.Handlers value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View arg0) {
            this.value.onSubscribeClicked(arg0); 
        }
    }
    /**
     * Forwards clicks on newChat to onNewChatClicked.
     */
    public static class ProfileClickListenerE implements View.OnClickListener{
        private ProfileFragment.Handlers value;
        public ProfileClickListenerE setValue(ProfileFragment.Handlers value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View arg0) {
            this.value.onNewChatClicked(arg0); 
        }
    }
    /**
     * Forwards clicks on sendMail to onEmailClicked.
     */
    public static class ProfileClickListenerF implements View.OnClickListener{
        private ProfileFragment.Handlers value;
        public ProfileClickListenerF setValue(ProfileFragment.Handlers value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View arg0) {
            this.value.onEmailClicked(arg0); 
        }
    }
    /**
     * Forwards clicks on back to onBackClicked.
     */
    public static class ProfileClickListenerG implements View.OnClickListener{
        private ProfileFragment.Handlers value;
        public ProfileClickListenerG setValue(ProfileFragment.Handlers value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View arg0) {
            this.value.onBackClicked(arg0); 
        }
    }
}
