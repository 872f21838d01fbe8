/*
 * Loads a channel or user profile, and for the signed-in user's own profile also its settings,
 * publishing results through LiveData, and sends subscribe, settings and image changes to the
 * server. getProfile starts a request on the main dispatcher; for the current user it stores the
 * raw profile JSON and then calls getProfileSettings. Until that JSON is stored,
 * getProfileSettings only reports LOADING and saveProfileSettings returns false, so a successful
 * own-profile load must come first.
 */
package com.prilavik.one.profile.dataaccess

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.common.dataaccess.UserData
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.HttpHelper.ApiVersion
import com.prilavik.one.http.JsonObjectResult
import com.prilavik.one.http.MultipartBuilder
import com.prilavik.one.http.StringResult
import com.prilavik.one.profile.model.ChannelProfile
import com.prilavik.one.profile.model.Profile
import com.prilavik.one.profile.model.ProfileSetting
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.model.UserProfile
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SystemUtils
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Its coroutine context is the given scope's context, so every launch here is cancelled along with
 * that scope.
 */
internal class ProfileRepository(private val profileId: Long, private val profileType: ProfileType, private val scope: CoroutineScope) : CoroutineScope {

    enum class LoadStatus {
        LOADING,
        ERROR,
        SUCCESS
    }

    //Used to signal if the load from remote was successful or not.
    //empty load could indicate to viewer that error occurred.
    data class ProfileResponse(val statusCode: Int, val channelProfile: Profile? = null)

    /**
     * data carries the last loaded settings through LOADING and ERROR states, so a viewer can keep
     * showing them while a reload runs or after it fails.
     */
    data class ProfileSettingsResult(val data: Map<String, ProfileSetting>? = null, val status: LoadStatus) {}

    private val profileLiveData = MutableLiveData<ProfileResponse>()
    private val settingsLiveData = MutableLiveData<ProfileSettingsResult>()
    /**
     * Holds the profile JSON only when the loaded user profile belongs to the current user;
     * settings loading and saving both build on it.
     */
    private var rawProfile: JSONObject? = null

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    fun getProfile(): LiveData<ProfileResponse> {
        // On failure the previously loaded profile is kept in the response.
        val profile = profileLiveData.value?.channelProfile
        // Running on Main allows LiveData.value to be set directly after the request suspends.
        launch(Dispatchers.Main) {
            val endpoint = when (profileType) {
                ProfileType.CHANNEL -> {
                    Pair(ApiVersion.V2, "channels/%d")
                }
                ProfileType.USER -> {
                    Pair(ApiVersion.NEW, "users/profiles/%d")
                }
            }
            // For example, a USER profile with id 42 requests "users/profiles/42" on
            // ApiVersion.NEW; Locale.ROOT keeps the id in ASCII digits.
            val response = HttpHelper.get(String.format(Locale.ROOT, endpoint.second, profileId), endpoint.first)
            if (response.response?.isSuccessful == true && response is JsonObjectResult) {
                try {
                    val createdProfile = when (profileType) {
                        ProfileType.CHANNEL -> {
                            ChannelProfile.Factory.fromJson(response.data)
                        }
                        ProfileType.USER -> {
                            if (UserData.oneUserId == profileId) {
                                rawProfile = response.data
                                getProfileSettings() // Load settings for the current user's own profile.
                            }
                            UserProfile.Factory.fromJson(response.data)
                        }
                    }
                    // Status codes: the HTTP code on success, -1 when parsing throws, and 0 when
                    // the request fails or does not return a JSON object.
                    profileLiveData.value = ProfileResponse(response.response?.code() ?: -1, createdProfile)

                } catch (e: IllegalArgumentException) {
                    AppLog.warn("Error creating profile.", e, "ProfileRepository")
                    profileLiveData.value = ProfileResponse(-1, profile)
                }
            } else {
                profileLiveData.value = ProfileResponse(0, profile)
            }
        }
        return profileLiveData
    }

    fun getProfileSettings(): LiveData<ProfileSettingsResult> {
        // Previous data is kept while marking LOADING; without rawProfile the method returns and
        // the status stays LOADING.
        settingsLiveData.value = ProfileSettingsResult(settingsLiveData.value?.data, LoadStatus.LOADING)
        if (rawProfile == null) {
            return settingsLiveData
        }
        launch(Dispatchers.Main) {
            val response = HttpHelper.get(String.format("users/settings?language=%s", SystemUtils.languageTag), ApiVersion.NEW)
            // rawProfile is read into a local after the suspending call so it can be checked and
            // used as non-null.
            val json = rawProfile
            if (response.response?.isSuccessful == true && response is JsonObjectResult && json != null) {
                // The settings are built from both the settings response and the stored profile
                // JSON.
                val settings = ProfileSetting.Factory.fromJson(response.data, json);
                settingsLiveData.value = ProfileSettingsResult(settings, LoadStatus.SUCCESS)
            } else {
                settingsLiveData.value = ProfileSettingsResult(settingsLiveData.value?.data, LoadStatus.ERROR)
            }
        }
        return settingsLiveData
    }

    suspend fun toggleSubscribe(channelId: Long, subscribe: Boolean): Boolean {
        val url = String.format(Locale.ROOT, "channels/%d/subscribe", channelId)
        // Returns true only for a successful HTTP status; a missing response counts as failure.
        return HttpHelper.post(url, subscribe).response?.isSuccessful == true
    }

    @Throws(JSONException::class)
    suspend fun saveProfileSettings(settings: Map<String, String>): Boolean {
        return rawProfile?.let {

            val saveJson = JSONObject()
            with(it.keys()) {
                while (hasNext()) {
                    val key = next() as String
                    // Only the profile's own keys are sent, each taking the new value if given.
                    // For example, profile {name:"A", bio:"B"} with settings {bio:"C", x:"y"}
                    // sends {name:"A", bio:"C"}.
                    saveJson.put(key, settings[key] ?: it.getString(key))
                }
            }
            val response = HttpHelper.put("users/me", saveJson, ApiVersion.NEW)
            return response.response?.isSuccessful == true

        } ?: false
    }

    suspend fun uploadProfileImage(bitmap: Bitmap) = saveImage(bitmap, "profile/image", "profile.jpg")
    suspend fun uploadProfileBanner(bitmap: Bitmap) = saveImage(bitmap, "profile/banner", "banner.jpg")


    private suspend fun saveImage(bitmap: Bitmap, url: String, name: String): String? {
        val stream = ByteArrayOutputStream()
        // The image is encoded as JPEG at quality 100 into memory before being sent as a single
        // multipart file part.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val body = MultipartBuilder().addPart(MultipartBuilder.FilePart("file", name, stream.toByteArray(), "image/jpg"))
        val response = HttpHelper.post(url, body)
        // Returns the response body text when the result is a StringResult, otherwise null.
        return (response as? StringResult)?.data
    }

}
