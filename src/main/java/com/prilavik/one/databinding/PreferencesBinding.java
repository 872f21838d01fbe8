/*
 * Binds the preferences screen's ten option buttons to a click handler and a view model, using a
 * bit mask of dirty flags so that each pass redoes only the parts whose inputs changed. The
 * setters and the LiveData callback set bits under a lock and request a rebind, and
 * executeBindings later takes and clears the mask. Depending on which bits were set, it then
 * reattaches the listeners, applies one button's visibility and sets another button's enabled
 * state. Each button's listener is a small object created once per binding and pointed at the
 * current handler on every pass. The observed LiveData comes from the view model and is registered
 * in observable slot 0.
 */
package com.prilavik.one.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.google.android.material.appbar.AppBarLayout;
import com.prilavik.one.chat.view.adapters.ViewVisibility;
import com.prilavik.one.novant.R;
import com.prilavik.one.preferences.view.ui.PreferencesFragment;
import com.prilavik.one.preferences.viewmodels.PreferencesViewModel;
import com.prilavik.one.views.ScreenHeader;

/**
 * The optionButton fields and the clickHandler and preferencesModel variables are inherited from
 * the superclass; this class fills and reads them.
 */
public class PreferencesBinding
extends FragmentPreferencesBinding {
    /**
     * Null means mapBindings maps no included layouts for this layout.
     */
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps the ids of views that carry no binding tag to their fixed slots in the bindings array.
     */
    private static final SparseIntArray sparseViewIds;
    /**
     * Each listener field starts null, is created on the first pass that has a non-null handler,
     * and is then reused on later passes.
     */
    private AboutClickListener aboutClickListener;
    private DeleteClickListener deleteClickListener;
    private HeaderClickListener headerClickListener;
    private LanguageClickListener languageClickListener;
    private LogoutClickListener logoutClickListener;
    // Dirty bits: 1 = support LiveData, 2 = click handler, 4 = view model, 8 = full rebind
    private long mDirtyFlags = -1;
    private NotificationClickListener notificationClickListener;
    private PrivacyClickListener privacyClickListener;
    private ProfileClickListener profileClickListener;
    /**
     * Taken from slot 0 of the bindings array.
     */
    private final LinearLayout rootLayout;
    private SupportClickListener supportClickListener;
    private ThemeClickListener themeClickListener;

    static {
        // Slots 11 to 14 are looked up by view id; slots 0 to 10 are found through the tags that
        // the constructor later clears.
        SparseIntArray sparseIntArray = new SparseIntArray();
        sparseViewIds = sparseIntArray;
        sparseIntArray.put(R.id.appbar, 11);
        sparseViewIds.put(R.id.toolbar, 12);
        sparseViewIds.put(com.prilavik.one.R.id.pref_layout, 13);
        sparseViewIds.put(com.prilavik.one.R.id.tv_version, 14);
    }

    public PreferencesBinding(DataBindingComponent bindingComponent, View view) {
        // The array has 15 slots: 0 is the root layout, 1 to 10 are buttons and 11 to 14 come from
        // sparseViewIds.
        this(bindingComponent, view, PreferencesBinding.mapBindings(bindingComponent, view, 15, includes, sparseViewIds));
    }

    private PreferencesBinding(DataBindingComponent bindingComponent, View view, Object[] objectArray) {
        // The 1 reserves one observable local field, the slot that executeBindings uses for the
        // support LiveData.
        super(bindingComponent, view, 1, (Button)objectArray[3], (AppBarLayout)objectArray[11], (Button)objectArray[2], (Button)objectArray[9], (Button)objectArray[5], (Button)objectArray[7], (Button)objectArray[10], (Button)objectArray[4], (LinearLayout)objectArray[13], (Button)objectArray[8], (Button)objectArray[1], (Button)objectArray[6], (ScreenHeader)objectArray[12], (TextView)objectArray[14]);
        // Clears the binding tags that mapBindings used to find these views, so the tags do not
        // stay on the views.
        this.optionButtonA.setTag(null);
        this.optionButtonB.setTag(null);
        this.optionButtonC.setTag(null);
        this.optionButtonD.setTag(null);
        this.optionButtonE.setTag(null);
        this.optionButtonF.setTag(null);
        this.optionButtonG.setTag(null);
        this.rootLayout = (LinearLayout)objectArray[0];
        this.rootLayout.setTag(null);
        this.optionButtonH.setTag(null);
        this.optionButtonI.setTag(null);
        this.optionButtonJ.setTag(null);
        // Associates this binding with the root view.
        this.setRootTag(view);
        // Replaces the initial -1 mask with bit 8, which every mask in executeBindings includes,
        // and schedules the first pass.
        this.invalidateAll();
    }

    /**
     * Only field id 0 marks the support bit; any other id is reported as unhandled and causes no
     * rebind.
     */
    private boolean onChangeStateData(LiveData<Boolean> liveData, int n) {
        if (n != 0) {
            return false;
        }
        // The mask is also read and cleared in executeBindings, so every change to it happens
        // under this lock.
        synchronized (this) {
            this.mDirtyFlags |= 1L;
            return true;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Takes a snapshot and clears the mask in one locked step, so a change made during
            // this pass sets a fresh bit for the next pass instead of being lost.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        PreferencesFragment.PreferencesClickHandler clickHandler = this.clickHandler;
        PreferencesViewModel preferencesModel = this.preferencesModel;
        // Mask 10 is bits 2 and 8: a new click handler or a full rebind. For example, a mask of 2
        // from setClickHandler alone gives 2, while a LiveData-only change of 1 gives 0 and leaves
        // the listeners untouched.
        long handlerFlags = dirtyFlags & 10;
        HeaderClickListener headerListener;
        PrivacyClickListener privacyListener;
        SupportClickListener supportListener;
        AboutClickListener aboutListener;
        ProfileClickListener profileListener;
        LogoutClickListener logoutListener;
        NotificationClickListener notificationListener;
        ThemeClickListener themeListener;
        LanguageClickListener languageListener;
        DeleteClickListener deleteListener;
        // With a dirty mask but a null handler, the else branch yields null listeners, so the
        // buttons below lose their click listeners.
        if (handlerFlags != 0 && clickHandler != null) {
            HeaderClickListener headerClickListener = this.headerClickListener;
            if (headerClickListener == null) {
                headerClickListener = new HeaderClickListener();
                this.headerClickListener = headerClickListener;
            }
            // setActions returns this when the handler is non-null, so the cached object itself
            // becomes the listener.
            headerListener = headerClickListener.setActions(clickHandler);
            PrivacyClickListener privacyClickListener = this.privacyClickListener;
            if (privacyClickListener == null) {
                privacyClickListener = new PrivacyClickListener();
                this.privacyClickListener = privacyClickListener;
            }
            privacyListener = privacyClickListener.setActions(clickHandler);
            SupportClickListener supportClickListener = this.supportClickListener;
            if (supportClickListener == null) {
                supportClickListener = new SupportClickListener();
                this.supportClickListener = supportClickListener;
            }
            supportListener = supportClickListener.setActions(clickHandler);
            AboutClickListener aboutClickListener = this.aboutClickListener;
            if (aboutClickListener == null) {
                aboutClickListener = new AboutClickListener();
                this.aboutClickListener = aboutClickListener;
            }
            aboutListener = aboutClickListener.setActions(clickHandler);
            ProfileClickListener profileClickListener = this.profileClickListener;
            if (profileClickListener == null) {
                profileClickListener = new ProfileClickListener();
                this.profileClickListener = profileClickListener;
            }
            profileListener = profileClickListener.setActions(clickHandler);
            LogoutClickListener logoutClickListener = this.logoutClickListener;
            if (logoutClickListener == null) {
                logoutClickListener = new LogoutClickListener();
                this.logoutClickListener = logoutClickListener;
            }
            logoutListener = logoutClickListener.setActions(clickHandler);
            NotificationClickListener notificationClickListener = this.notificationClickListener;
            if (notificationClickListener == null) {
                notificationClickListener = new NotificationClickListener();
                this.notificationClickListener = notificationClickListener;
            }
            notificationListener = notificationClickListener.setActions(clickHandler);
            ThemeClickListener themeClickListener = this.themeClickListener;
            if (themeClickListener == null) {
                themeClickListener = new ThemeClickListener();
                this.themeClickListener = themeClickListener;
            }
            themeListener = themeClickListener.setActions(clickHandler);
            LanguageClickListener languageClickListener = this.languageClickListener;
            if (languageClickListener == null) {
                languageClickListener = new LanguageClickListener();
                this.languageClickListener = languageClickListener;
            }
            languageListener = languageClickListener.setActions(clickHandler);
            DeleteClickListener deleteClickListener = this.deleteClickListener;
            if (deleteClickListener == null) {
                deleteClickListener = new DeleteClickListener();
                this.deleteClickListener = deleteClickListener;
            }
            deleteListener = deleteClickListener.setActions(clickHandler);
        } else {
            deleteListener = null;
            languageListener = null;
            headerListener = null;
            themeListener = null;
            privacyListener = null;
            supportListener = null;
            aboutListener = null;
            profileListener = null;
            logoutListener = null;
            notificationListener = null;
        }
        // Stays false unless the view model or full-rebind bit is set and the model is non-null.
        boolean authEnabled = false;
        // Mask 13 is bits 1, 4 and 8: a support LiveData change, a new view model or a full
        // rebind.
        long supportFlags = dirtyFlags & 13;
        boolean supportEnabled;
        if (supportFlags != 0) {
            LiveData<Boolean> hasSupportText = preferencesModel != null ? preferencesModel.getHasSupportText() : null;
            // Registers an observer on the current LiveData in slot 0, replacing any earlier one;
            // a null model passes null, which leaves nothing observed.
            this.updateLiveDataRegistration(0, hasSupportText);
            // safeUnbox turns a null value, or a missing LiveData, into false.
            supportEnabled = ViewDataBinding.safeUnbox(hasSupportText != null ? hasSupportText.getValue() : null);
            // Checks bits 4 and 8 only, so a LiveData-only change (mask 1) leaves authEnabled
            // false, but the visibility block below is also skipped and the button keeps its
            // state.
            if ((dirtyFlags & 12) != 0 && preferencesModel != null) {
                authEnabled = preferencesModel.getAuthEnabled();
            }
        } else {
            supportEnabled = false;
        }
        // All ten listeners are set together whenever bit 2 or bit 8 is dirty, even if only one of
        // them changed.
        if (handlerFlags != 0) {
            this.optionButtonA.setOnClickListener(profileListener);
            this.optionButtonB.setOnClickListener(aboutListener);
            this.optionButtonC.setOnClickListener(deleteListener);
            this.optionButtonD.setOnClickListener(privacyListener);
            this.optionButtonE.setOnClickListener(logoutListener);
            this.optionButtonF.setOnClickListener(notificationListener);
            this.optionButtonG.setOnClickListener(themeListener);
            this.optionButtonH.setOnClickListener(headerListener);
            this.optionButtonI.setOnClickListener(languageListener);
            this.optionButtonJ.setOnClickListener(supportListener);
        }
        // Applied only when the view model was replaced or a full rebind was requested.
        if ((dirtyFlags & 12) != 0) {
            ViewVisibility.setVisibility(this.optionButtonB, authEnabled);
        }
        // Follows the LiveData value, so the button is disabled while the value is false or null.
        if (supportFlags != 0) {
            this.optionButtonD.setEnabled(supportEnabled);
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwrites the mask instead of OR-ing into it, which is enough because bit 8 alone
            // satisfies every mask in executeBindings.
            this.mDirtyFlags = 8L;
        }
        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any nonzero bit means a pass is still owed.
            long l2 = this.mDirtyFlags;
            long l3 = 0L;
            boolean bl2 = l2 != l3;
            if (bl2) return true;
            return false;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The ids are the BR ids the two setters below pass to notifyPropertyChanged.
        boolean variableSet = true;
        // Returns false for any id other than these two, so the caller can tell that the variable
        // does not belong to this layout.
        if (20 == variableId) {
            setPreferencesModel((PreferencesViewModel) variable);
        } else if (45 == variableId) {
            setClickHandler((PreferencesFragment.PreferencesClickHandler) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setPreferencesModel(PreferencesViewModel object) {
        // The field is written outside the lock; only the dirty bit is set under it.
        this.preferencesModel = object;
        synchronized (this) {
            this.mDirtyFlags |= 4L;
        }
        // Lets observers of this binding learn that the model variable changed before the rebind
        // runs.
        this.notifyPropertyChanged(20);
        super.requestRebind();
    }

    @Override
    public void setClickHandler(PreferencesFragment.PreferencesClickHandler preferencesClickHandler) {
        // Stored first, so the executeBindings pass that requestRebind triggers reads the new
        // handler.
        this.clickHandler = preferencesClickHandler;
        synchronized (this) {
            this.mDirtyFlags |= 2L;
        }
        // 45 is the generated id for the clickHandler variable.
        this.notifyPropertyChanged(45);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int n, Object object, int n2) {
        // n is the local field slot; only slot 0, the support LiveData, exists, so every other
        // slot is ignored.
        if (n != 0) return false;
        LiveData liveData = (LiveData)object;
        return this.onChangeStateData(liveData, n2);
    }

    /**
     * Attached to optionButtonB and forwards its click to the handler's onChangePasswordClick;
     * value is never null while the listener is attached, because executeBindings calls setActions
     * only with a non-null handler.
     */
    public static class AboutClickListener
    implements View.OnClickListener {
        private PreferencesFragment.PreferencesClickHandler value;

        @Override
        public void onClick(View view) {
            this.value.onChangePasswordClick(view);
        }

        /**
         * Returning null for a null handler lets setOnClickListener clear the button's listener
         * instead of attaching one that would fail on click.
         */
        public AboutClickListener setActions(PreferencesFragment.PreferencesClickHandler preferencesClickHandler) {
            this.value = preferencesClickHandler;
            if (preferencesClickHandler == null) return null;
            return this;
        }
    }

    /**
     * Attached to optionButtonC and forwards its click to the handler's onClearCacheClick.
     */
    public static class DeleteClickListener
    implements View.OnClickListener {
        private PreferencesFragment.PreferencesClickHandler value;

        @Override
        public void onClick(View view) {
            this.value.onClearCacheClick(view);
        }

        public DeleteClickListener setActions(PreferencesFragment.PreferencesClickHandler preferencesClickHandler) {
            this.value = preferencesClickHandler;
            if (preferencesClickHandler == null) return null;
            return this;
        }
    }

    /**
     * Attached to optionButtonH and forwards its click to the handler's onPrivacyPolicyClick.
     */
    public static class HeaderClickListener
    implements View.OnClickListener {
        private PreferencesFragment.PreferencesClickHandler value;

        @Override
        public void onClick(View view) {
            this.value.onPrivacyPolicyClick(view);
        }

        public HeaderClickListener setActions(PreferencesFragment.PreferencesClickHandler preferencesClickHandler) {
            this.value = preferencesClickHandler;
            if (preferencesClickHandler == null) return null;
            return this;
        }
    }

    /**
     * Attached to optionButtonI and forwards its click to the handler's onPushSettingsClick.
     */
    public static class LanguageClickListener
    implements View.OnClickListener {
        private PreferencesFragment.PreferencesClickHandler value;

        @Override
        public void onClick(View view) {
            this.value.onPushSettingsClick(view);
        }

        public LanguageClickListener setActions(PreferencesFragment.PreferencesClickHandler preferencesClickHandler) {
            this.value = preferencesClickHandler;
            if (preferencesClickHandler == null) return null;
            return this;
        }
    }

    /**
     * Attached to optionButtonE and forwards its click to the handler's onLicensesClick.
     */
    public static class LogoutClickListener
    implements View.OnClickListener {
        private PreferencesFragment.PreferencesClickHandler value;

        @Override
        public void onClick(View view) {
            this.value.onLicensesClick(view);
        }

        public LogoutClickListener setActions(PreferencesFragment.PreferencesClickHandler preferencesClickHandler) {
            this.value = preferencesClickHandler;
            if (preferencesClickHandler == null) return null;
            return this;
        }
    }

    /**
     * Attached to optionButtonF and forwards its click to the handler's onLogoutClick.
     */
    public static class NotificationClickListener
    implements View.OnClickListener {
        private PreferencesFragment.PreferencesClickHandler value;

        @Override
        public void onClick(View view) {
            this.value.onLogoutClick(view);
        }

        public NotificationClickListener setActions(PreferencesFragment.PreferencesClickHandler preferencesClickHandler) {
            this.value = preferencesClickHandler;
            if (preferencesClickHandler == null) return null;
            return this;
        }
    }

    /**
     * Attached to optionButtonD, whose enabled state follows the support LiveData, and forwards
     * its click to the handler's onContactSupportClick.
     */
    public static class PrivacyClickListener
    implements View.OnClickListener {
        private PreferencesFragment.PreferencesClickHandler value;

        @Override
        public void onClick(View view) {
            this.value.onContactSupportClick(view);
        }

        public PrivacyClickListener setActions(PreferencesFragment.PreferencesClickHandler preferencesClickHandler) {
            this.value = preferencesClickHandler;
            if (preferencesClickHandler == null) return null;
            return this;
        }
    }

    /**
     * Attached to optionButtonA and forwards its click to the handler's onAccountsClick.
     */
    public static class ProfileClickListener
    implements View.OnClickListener {
        private PreferencesFragment.PreferencesClickHandler value;

        @Override
        public void onClick(View view) {
            this.value.onAccountsClick(view);
        }

        public ProfileClickListener setActions(PreferencesFragment.PreferencesClickHandler preferencesClickHandler) {
            this.value = preferencesClickHandler;
            if (preferencesClickHandler == null) return null;
            return this;
        }
    }

    /**
     * Attached to optionButtonJ and forwards its click to the handler's onSendLogsClick.
     */
    public static class SupportClickListener
    implements View.OnClickListener {
        private PreferencesFragment.PreferencesClickHandler value;

        @Override
        public void onClick(View view) {
            this.value.onSendLogsClick(view);
        }

        public SupportClickListener setActions(PreferencesFragment.PreferencesClickHandler preferencesClickHandler) {
            this.value = preferencesClickHandler;
            if (preferencesClickHandler == null) return null;
            return this;
        }
    }

    /**
     * Attached to optionButtonG and forwards its click to the handler's onManageAppSettingsClick.
     */
    public static class ThemeClickListener
    implements View.OnClickListener {
        private PreferencesFragment.PreferencesClickHandler value;

        @Override
        public void onClick(View view) {
            this.value.onManageAppSettingsClick(view);
        }

        public ThemeClickListener setActions(PreferencesFragment.PreferencesClickHandler preferencesClickHandler) {
            this.value = preferencesClickHandler;
            if (preferencesClickHandler == null) return null;
            return this;
        }
    }
}
