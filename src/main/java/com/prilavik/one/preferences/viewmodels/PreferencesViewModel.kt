/*
 * Exposes settings-screen state as LiveData: push flags, tenant support mail, a password-change
 * flag and the backend systems list. Push values are mirrored or combined through small observer
 * classes attached to MediatorLiveData. Systems reload on a main-dispatcher scope through
 * SystemsDelegate, while push settings refresh on a Default-dispatcher scope.
 */
package com.prilavik.one.preferences.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.common.dataaccess.PushNotificationUtils
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.data.BackendSystem
import com.prilavik.one.preferences.dataaccess.PushNotificationSettings
import com.prilavik.one.utils.SystemsDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PreferencesViewModel : ViewModel() {

    val pushEnabled = PushNotificationUtils.pushEnabled

    fun setPushEnabled(enabled: Boolean) {
        // Toggles only on an actual change. If pushEnabled has no value yet, either argument
        // counts as a change.
        if (enabled != pushEnabled.value)
            PushNotificationUtils.togglePushNotificationsAsync(enabled)
    }

    val pushEnabledMirror = MediatorLiveData<Boolean>().apply {
        addSource(pushEnabled, PushEnabledForwarder(this))
    }

    // True only while both the tenant's chat setting and push are enabled.
    val pushAllowed = MediatorLiveData<Boolean>().apply {
        // Each observer reads the other source's current value, so a change in either source
        // recomputes the AND. For example, chat true with push still unset gives false.
        addSource(TenantSettings.chatEnabled, PushAllowedObserver(this, this@PreferencesViewModel))
        addSource(pushEnabled, PushPolicyObserver(this))
    }

    val pushEnabledCopy = MediatorLiveData<Boolean>().apply {
        addSource(pushEnabled, PushEnabledEchoForwarder(this))
    }

    val pushSupported = PushNotificationSettings.commentsLiveData

    val pushAllowedByPolicy = PushNotificationSettings.chatLiveData

    val pushRegistered = PushNotificationSettings.mentionLiveData

    fun refreshPushSettings() {
        backgroundScope.launch {
            PushNotificationSettings.refresh()
        }
    }

    /**
     * Both scopes below share this Job, so cancelling it stops coroutines in both.
     */
    private val viewModelJob = Job()
    private val mainScope = CoroutineScope(Dispatchers.Main + viewModelJob)
    private val backgroundScope = CoroutineScope(Dispatchers.Default + viewModelJob)

    private val _systems = MutableLiveData<List<BackendSystem>>()
    val systems: LiveData<List<BackendSystem>> get() = _systems
    /**
     * A null list maps to a count of 0.
     */
    val systemCount = Transformations.map(systems) { it?.size ?: 0 }

    val loading = MutableLiveData<Boolean>()

    /**
     * Runs on the main dispatcher because LiveData.value may only be set on the main thread. When
     * loadSystems returns false, the previous list stays.
     */
    fun refreshSystems() =
        mainScope.launch {
            if (SystemsDelegate.loadSystems())
                _systems.value = SystemsDelegate.systemsCopy
        }

    private class PushAllowedObserver(
        val mediator: MediatorLiveData<Boolean>,
        val viewModel: PreferencesViewModel
    ) : Observer<Boolean> {
        override fun onChanged(b: Boolean?) = updateCombined(b)

        fun updateCombined(b1: Boolean?) {
            mediator.value = b1 == true && viewModel.pushEnabled.value == true
        }
    }

    private class PushPolicyObserver(
        val mediator: MediatorLiveData<Boolean>
    ) : Observer<Boolean> {
        override fun onChanged(b: Boolean?) = updateCombined(b)

        fun updateCombined(b1: Boolean?) {
            mediator.value = b1 == true && TenantSettings.chatEnabled.value == true
        }
    }

    /**
     * Copies every push value into the mirror unchanged, including null.
     */
    private class PushEnabledForwarder(
        val mirror: MediatorLiveData<Boolean>
    ) : Observer<Boolean> {
        override fun onChanged(b: Boolean?) = mirrorValue(b)

        fun mirrorValue(b: Boolean?) {
            mirror.value = b
        }
    }

    private class PushEnabledEchoForwarder(
        val mirror: MediatorLiveData<Boolean>
    ) : Observer<Boolean> {
        override fun onChanged(b: Boolean?) = mirrorValue(b)

        fun mirrorValue(b: Boolean?) {
            mirror.value = b
        }
    }

    val supportText = TenantSettings.supportMail

    /**
     * False when the support mail is null, empty or only whitespace.
     */
    val hasSupportText = Transformations.map(supportText) { !it.isNullOrBlank() }

    /**
     * Read once, when the view model is created.
     */
    val authEnabled = SecurityToken.getChangePasswordAllowed()
}
