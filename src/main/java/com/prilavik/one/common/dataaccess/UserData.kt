/*
 * Keeps the signed-in user's profile in one process-wide object, restored on first access from a
 * JSON string saved in SecurePreferences. loadFromJson sets the names, image URL, user id and
 * company, starts loading the profile image and saves the JSON again. The image reaches the UI two
 * ways: it is posted to a LiveData and also set directly on each registered ImageView. clear
 * removes the saved JSON, the registered views and every field.
 */
package com.prilavik.one.common.dataaccess

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SecurePreferences
import com.prilavik.one.utils.JsonUtils.getString as getStringOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap

object UserData {
    /**
     * Returns the object itself, so Java callers can write UserData.getInstance().
     */
    @JvmStatic
    val instance: UserData
        get() = this

    val profileImageLiveData: LiveData<Bitmap>
        get() = _profileImageLiveData

    private val lock = Any()
    /**
     * Backed by a WeakHashMap, so a view no longer referenced elsewhere drops out of the set
     * without being unregistered.
     */
    private val profileImageViews: MutableSet<ImageView> = Collections.newSetFromMap(WeakHashMap<ImageView, Boolean>())
    /**
     * firstName, lastName and oneUserId are read under lock, so a reader sees the names as
     * setNames writes them together.
     */
    var firstName: String? = null
        get() = synchronized(lock) { field }
        private set
    var lastName: String? = null
        get() = synchronized(lock) { field }
        private set
    private var fullName: String? = null
    private var profileImage: Bitmap? = null

    private val _profileImageLiveData = MutableLiveData<Bitmap>()
    var imageUrl: String? = null
        private set
    var oneUserId: Long? = null
        get() = synchronized(lock) { field }
        private set
    var companyName: String? = null
        private set

    init {
        //Removes no longer used saved values
        SecurePreferences.edit().apply {
            remove("firstname")
            remove("lastname")
            remove("fullname")
        }.apply()

        // If there is no saved JSON, every field stays null.
        val rawPreferencesData = SecurePreferences.getString("com.prilavik.one.PREF_KEY_USER_DATA", null)
        rawPreferencesData?.also { loadFromJson(JSONObject(it)) }
    }

    /**
     * Registered views get the bitmap at once on the calling thread, while postValue hands it to
     * LiveData observers later on the main thread.
     */
    fun setProfileImage(image: Bitmap?) {
        profileImage = image
        _profileImageLiveData.postValue(profileImage)
        profileImageViews.forEach { it.setImageBitmap(profileImage) }
    }

    /**
     * The view shows the current image right away, so a view registered after loading still
     * displays it.
     */
    fun registerProfileImageView(view: ImageView) {
        view.setImageBitmap(profileImage)
        profileImageViews.add(view)
    }

    fun loadFromJson(json: JSONObject) {
        AppLog.info("Obtained user information")
        setNames(getStringOrNull(json, "FirstName"), getStringOrNull(json, "LastName"), getStringOrNull(json, "FullName"))
        imageUrl = getStringOrNull(json, "ImageUrl")
        // A missing OneUserId gives 0, not null; null appears only before any load or after clear.
        oneUserId = json.optLong("OneUserId", 0)
        companyName = getStringOrNull(json, "CompanyName")
        loadProfileImage()
        saveUserData(json)
    }

    fun clear() {
        profileImageViews.clear()
        SecurePreferences.edit().apply {
            remove("com.prilavik.one.PREF_KEY_USER_DATA")
        }.apply()

        firstName = null
        lastName = null
        fullName = null
        setProfileImage(null)
        imageUrl = null
        oneUserId = null
        companyName = null
    }

    private fun saveUserData(json: JSONObject) {
        SecurePreferences.edit().apply {
            putString("com.prilavik.one.PREF_KEY_USER_DATA", json.toString())
        }.apply()
    }

    private fun setNames(first: String?, last: String?, full: String?) {
        synchronized(lock) {
            firstName = first
            lastName = last
            fullName = full
        }
    }

    private fun loadProfileImage() {
        GlobalScope.launch(Dispatchers.Main) {
            // Initials come from the first character of each non-blank name, so "Anna" and "Berg"
            // give "AB"; if either name is missing, no placeholder is set.
            val firstLetter = firstName?.takeIf { it.isNotBlank() }?.get(0)
            val secondLetter = lastName?.takeIf { it.isNotBlank() }?.get(0)
            if (firstLetter != null && secondLetter != null) {
                val placeholder = ImageUtils.createPlaceholderBitmap("$firstLetter$secondLetter")
                setProfileImage(placeholder)
            }
            // A non-null bitmap from the URL replaces the placeholder, and a null result leaves
            // the placeholder in place.
            imageUrl?.also { PicassoManager.loadImageWithCallback({ if (it != null) setProfileImage(it) }, it, true) }
        }
    }
}
