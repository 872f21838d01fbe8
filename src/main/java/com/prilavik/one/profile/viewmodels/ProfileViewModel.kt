/*
 * Backs a profile screen. It loads one profile through ProfileRepository and derives display
 * LiveData from it: name, subtitle, contact fields, image URLs and the subscribe state. For the
 * signed-in user's own profile it also exposes editable settings. Each SettingItem records edits
 * in the shared dirtySettings map, and canSave combines that map with the pending profile and
 * banner bitmaps. save() runs the pending uploads concurrently and then reloads the profile. Both
 * coroutine scopes hang off one Job, which onCleared cancels.
 */
package com.prilavik.one.profile.viewmodels

import android.graphics.Bitmap
import android.text.InputType
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.common.dataaccess.UserData
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.profile.dataaccess.ProfileRepository
import com.prilavik.one.profile.model.ChannelProfile
import com.prilavik.one.profile.model.Profile
import com.prilavik.one.profile.model.ProfileSetting
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

class ProfileViewModel(val profileId: Long, val profileType: ProfileType) : ViewModel() {
    private val viewModelJob = Job()
    val ioScope = CoroutineScope(Dispatchers.Default + viewModelJob)
    val uiScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    private val repository = ProfileRepository(profileId, profileType, uiScope)
    /**
     * True only for a USER profile whose id matches the signed-in user; when false, settings are
     * never requested and settings is null.
     */
    val isOwnProfile = profileType == ProfileType.USER && profileId == UserData.oneUserId

    private val profileState = repository.getProfile()
    private val profileData = Transformations.map<ProfileRepository.ProfileResponse, Profile?>(profileState) { it.channelProfile }

    private val settingsState = if (isOwnProfile) Transformations.map(repository.getProfileSettings()) { it } else null
    /**
     * Keeps only visible entries, sorted by order, each wrapped with its map key. For example,
     * a(order 2), b(order 1, hidden) and c(order 0) give [c, a].
     */
    val settings = settingsState?.let {
        Transformations.map(it) { state ->
            state.data?.entries
                ?.filter { entry -> entry.value.isVisible }
                ?.sortedBy { entry -> entry.value.order }
                ?.map { entry -> SettingItem(entry.value, entry.key) }
        }
    }

    val bannerPicture = MutableLiveData<Bitmap?>()
    val profilePicture = MutableLiveData<Bitmap?>()

    /**
     * Maps a setting key to its edited value, holding only keys whose value differs from the
     * loaded one. It is mutated in place and then reassigned so that observers fire.
     */
    private val dirtySettings = MutableLiveData<MutableMap<String, String>>()
    private val _canSave = MediatorLiveData<Boolean>()
    val canSave: LiveData<Boolean>
        get() = _canSave

    private val _saving = MutableLiveData<Boolean>()
    val saving: LiveData<Boolean>
        get() = _saving

    /**
     * No edits and no images gives false; a single pending banner is enough for true.
     */
    private fun hasUnsavedChanges(pendingSettings: Map<String, String>?, pendingProfileImage: Bitmap?, pendingBannerImage: Bitmap?): Boolean {
        val hasText = pendingSettings?.isNotEmpty() ?: false
        val hasImage = pendingProfileImage != null || pendingBannerImage != null
        return hasText || hasImage
    }

    init {
        // Must hold a map before any SettingItem sets a value, otherwise edits are not tracked and
        // save() returns false at once.
        dirtySettings.value = mutableMapOf()
        // Each source passes its own new value and reads the other two current values, so a change
        // to any of them recomputes canSave.
        _canSave.addSource(dirtySettings) { _canSave.value = hasUnsavedChanges(it, profilePicture.value, bannerPicture.value) }
        _canSave.addSource(profilePicture) { _canSave.value = hasUnsavedChanges(dirtySettings.value, it, bannerPicture.value) }
        _canSave.addSource(bannerPicture) { _canSave.value = hasUnsavedChanges(dirtySettings.value, profilePicture.value, it) }
    }

    private var saveInProgress = false

    inner class SettingItem(private val setting: ProfileSetting, val key: String) {
        val editable = setting.isEditable
        /**
         * Multiline settings show at least three lines and grow without limit; single-line ones
         * stay at one line.
         */
        val minLines = if (setting.isMultiline) 3 else 0
        val maxLines = if (setting.isMultiline) Integer.MAX_VALUE else 1
        val inputType = if (setting.isMultiline) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE else InputType.TYPE_CLASS_TEXT
        val hint = setting.label
        val valueLive = object : MutableLiveData<String>() {
            // Every value that reaches setValue passes through here, including values delivered
            // later by postValue. An edit back to the original text removes its key again. For
            // example, "Sales" edited to "Sales 2" is recorded, and edited back to "Sales" is
            // dropped.
            override fun setValue(value: String?) {
                super.setValue(value)
                dirtySettings.value?.run {
                    if (value != setting.value) {
                        // A null value is stored as an empty string.
                        this.put(key, value ?: "")
                    } else {
                        this.remove(key)
                    }
                    dirtySettings.value = this
                }
            }
        }

        init {
            // Posted rather than set, so the value arrives on the main thread through the
            // override; it equals the original, so nothing is marked dirty.
            valueLive.postValue(setting.value)
        }

        /**
         * Setting the original value removes this key from the pending edits.
         */
        fun resetValue() {
            valueLive.value = setting.value
        }
    }

    suspend fun save(): Boolean {
        _saving.value = true
        // If dirtySettings has no value this returns false before _saving is reset, so saving
        // stays true.
        // A copy is sent, so edits made on the main thread while the save runs don't touch it.
        val dirty = dirtySettings.value?.toMap() ?: return false
        // The settings save, profile image upload and banner upload start concurrently on ioScope;
        // each is null when there is nothing pending for it.
        val settingsSaver = if (dirty.isNotEmpty()) ioScope.async {
            val saveResult = repository.saveProfileSettings(dirty)
            if (saveResult) {
                // The saved edits leave the pending map only after a successful save, on the main
                // thread, so failed edits and edits made since stay pending and canSave stays true.
                withContext(Dispatchers.Main) {
                    // Removes only keys whose pending value still matches what was sent. If {bio:
                    // "x"} was saved but bio is now "y", bio stays pending.
                    dirtySettings.value = dirtySettings.value?.apply { keys.removeAll { this[it] == dirty[it] } }
                }
            }
            saveResult
        } else null
        val profileSaver = profilePicture.value?.let {
            ioScope.async {
                val imageSaveResult = repository.uploadProfileImage(it)
                // The pending image is cleared whether or not the upload succeeded; postValue is
                // used because this runs off the main thread.
                profilePicture.postValue(null)
                // Any non-blank upload result counts as success.
                val status = !imageSaveResult.isNullOrBlank()
                if (status) {
                    val profileImageSize = ImageUtils.dpToPx(80)
                    // The bitmap is rounded to a square of 80dp converted to pixels, with half
                    // that side as the second argument. A side of 210px gives 105.
                    UserData.setProfileImage(ImageUtils.toRoundedBitmap(it, (profileImageSize / 2.0).roundToInt(), ImageUtils.Size(profileImageSize, profileImageSize)))
                }
                status
            }
        }
        val bannerSaver = bannerPicture.value?.let {
            ioScope.async {
                val imageSaveResult = repository.uploadProfileBanner(it)
                val status = !imageSaveResult.isNullOrBlank()
                bannerPicture.postValue(null)
                status
            }
        }
        // Awaited in order; the first failure skips the remaining results.
        val status = when {
            settingsSaver?.await() == false -> false
            profileSaver?.await() == false -> false
            bannerSaver?.await() == false -> false
            else -> true
        }
        if (status) {
            // Reloads the profile so the displayed data reflect what was saved.
            repository.getProfile()
        }
        _saving.value = false
        return status
    }

    /**
     * Dropping both images and resetting every setting to its loaded value empties the pending
     * state, so canSave turns false.
     */
    fun clearPendingImages() {
        bannerPicture.value = null
        profilePicture.value = null
        settings?.value?.forEach { it.resetValue() }
    }

    private val settingsLoading = settingsState?.let { Transformations.map(it) { state -> state.status == ProfileRepository.LoadStatus.LOADING } }
    val name = Transformations.map(profileData) { it?.name }

    val subtitle = Transformations.map<Profile?, String>(profileData) {
        if (it is UserProfile) {
            val title = it.title ?: ""
            val department = it.department ?: ""
            // The bullet appears only when both parts are non-blank. Title "Engineer" with a blank
            // department gives just "Engineer".
            val separator = if (title.isNotBlank() && department.isNotBlank()) " \u2022 " else ""
            "$title$separator$department"
        } else {
            ""
        }
    }

    val hasSubtitle = Transformations.map(subtitle) { !it.isNullOrBlank() }
    val description = Transformations.map(profileData) { it?.description }
    val hasDescription = Transformations.map(description) { !it.isNullOrBlank() }
    private val _subscribed = MutableLiveData<Boolean>()
    /**
     * Always returns the same _subscribed, reset from the profile's flag on each profile emission;
     * non-channel profiles read as false. toggleSubscribe writes the same LiveData optimistically.
     */
    val isSubscribed = Transformations.switchMap(profileData) { profile ->
        _subscribed.apply { _subscribed.value = (profile as? ChannelProfile)?.subscribed ?: false }
    }
    /**
     * True only for a channel profile whose mandatory flag is false.
     */
    val optional = Transformations.map(profileData) { (it as? ChannelProfile)?.mandatory == false }
    private val _subscribeEnabled = MutableLiveData<Boolean>().apply { value = true }
    val subscribeEnabled: LiveData<Boolean>
        get() = _subscribeEnabled
    val cardWidth = TenantSettings.primaryColor
    val cardHeight = TenantSettings.darkPrimaryColor
    val banner = Transformations.map<Profile?, String?>(profileData) { it?.banner }
    val image = Transformations.map<Profile?, String?>(profileData) { it?.image }
    private val cardsRepository = CardRepository.getCardForProfile(profileType, profileId)
    val cardsLoading = Transformations.map(cardsRepository.state) { it == CardRepository.LoadState.LOADING }
    val cards = cardsRepository.cards
    /**
     * Chat is offered only on another user's profile that has chat enabled.
     */
    val canChat = Transformations.map(profileData) { it is UserProfile && it.id != UserData.oneUserId && it.enableChat }
    /**
     * Null for non-user profiles, for the user's own profile and for a blank address.
     */
    val email = Transformations.map(profileData) { profile ->
        when {
            profile !is UserProfile -> null
            profile.id == UserData.oneUserId -> null
            else -> profile.email?.takeUnless { it.isBlank() }
        }
    }

    val navigationEvent = MutableLiveData<Boolean>()
    /**
     * Same rules as email; hasPhone is true only when this yields a number.
     */
    val phone = Transformations.map(profileData) { profile ->
        when {
            profile !is UserProfile -> null
            profile.id == UserData.oneUserId -> null
            else -> profile.phone?.takeUnless { it.isBlank() }
        }
    }
    val hasPhone = Transformations.map(phone) { it != null }

    fun getSaveInProgress() = saveInProgress

    override fun onCleared() {
        super.onCleared()
        viewModelJob.cancel()
    }

    /**
     * Returns the Job so the caller can wait for the refresh to finish.
     */
    fun refreshCards(): Job {
        return uiScope.launch {
            cardsRepository.refresh()
        }
    }

    fun toggleSubscribe() {
        // Disabling the control until the request returns stops toggles from overlapping. The new
        // state is shown immediately and reverted if the repository reports failure.
        _subscribeEnabled.value = false
        val wantsToSubscribe = !(isSubscribed.value ?: false)
        _subscribed.value = wantsToSubscribe
        uiScope.launch {
            val status = repository.toggleSubscribe(profileId, wantsToSubscribe)
            if (!status) {
                _subscribed.value = !wantsToSubscribe
            }
            _subscribeEnabled.value = true
        }
    }

    /**
     * Supplies the constructor arguments the default factory cannot. The cast is unchecked because
     * a ProfileViewModel is returned whatever class is requested.
     */
    class ViewModelFactory(private val profileId: Long, private val profileType: ProfileType) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ProfileViewModel(profileId, profileType) as T
        }
    }
}
