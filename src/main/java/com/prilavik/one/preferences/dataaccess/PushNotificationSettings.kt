package com.prilavik.one.preferences.dataaccess

import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.R
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.JsonObjectResult
import com.prilavik.one.http.NullResult
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SecurePreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONException
import java.util.Locale

/*
 * PushNotificationSettings
 *
 * Responsible for handling the different push settings, i.e. set the push notification setting
 * on the backend and update the setting in the LiveData when the update is successful.
 *
 * Offers a refresh method that retrieves all the settings and updates the LiveData. To avoid
 * having to do multiple requests (one for each setting) we maintain the execution state of
 * the asynchronous task responsible for the refresh and wait for the running one instead of
 * starting a new one if the refresh function is called before the previous one has completed.
 */
@Suppress("unused")
object PushNotificationSettings : CoroutineScope by GlobalScope {

    /**
     * The ordinals go into the subscribe endpoints and the names are the JSON keys of the refresh
     * response, so neither may change.
     */
    private enum class NotificationType { Default, CommentOnMyCard, CommentAfterMyComment, ChatMessage, Mention }

    // SECTION -- Private and constant fields --
    private val prefs = SecurePreferences.migratingPreferences
    private val lock = Any()
    /**
     * The endpoint embeds the enum ordinal, for example CommentOnMyCard gives
     * "profile/subscribe/1/2". Reordering NotificationType changes these paths.
     */
    private val commentEndpoint =
        String.format(Locale.ROOT, "profile/subscribe/%d/2", NotificationType.CommentOnMyCard.ordinal)
    private val chatEndpoint = String.format(Locale.ROOT, "profile/subscribe/%d/2", NotificationType.ChatMessage.ordinal)
    private val mentionEndpoint = String.format(Locale.ROOT, "profile/subscribe/%d/2", NotificationType.Mention.ordinal)
    // !SECTION

    // SECTION -- Private state and LiveData fields --
    private var refreshJob: Deferred<Unit>? = null
    private val mutableCommentsLiveData: MutableLiveData<Boolean> =
            object : MutableLiveData<Boolean>() {
                // Every value set on this LiveData is also stored, so the next start begins from
                // the last known value. A null value is stored as false.
                override fun setValue(value: Boolean?) {
                    super.setValue(value)
                    prefs.edit {
                        putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_COMMENTS", value ?: false)
                    }
                }
            }.apply { this.value = prefs.getBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_COMMENTS", false) }
    private val mutableChatLiveData: MutableLiveData<Boolean> =
            object : MutableLiveData<Boolean>() {
                override fun setValue(value: Boolean?) {
                    super.setValue(value)
                    prefs.edit {
                        putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_CHAT", value ?: false)
                    }
                }
            }.apply { this.value = prefs.getBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_CHAT", false) }
    private val mutableMentionLiveData: MutableLiveData<Boolean> =
            object : MutableLiveData<Boolean>() {
                override fun setValue(value: Boolean?) {
                    super.setValue(value)
                    prefs.edit {
                        putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_MENTION", value ?: false)
                    }
                }
            }.apply { this.value = prefs.getBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_MENTION", false) }
    // !SECTION

    // SECTION -- Public, extracted fields
    val commentsLiveData: LiveData<Boolean>
        get() = mutableCommentsLiveData
    val chatLiveData: LiveData<Boolean>
        get() = mutableChatLiveData
    val mentionLiveData: LiveData<Boolean>
        get() = mutableMentionLiveData
    // !SECTION

    // SECTION -- Public methods --
    /**
     * Method to check the state of the push settings and then update states. It will not do any kind of
     * retry logic.
     */
    suspend fun refresh(suppressErrors: Boolean = false) {
        synchronized(lock) {
            if (refreshJob == null) {
                // async is started inside the lock, so concurrent callers share one request to
                // "profile/subscribed/2" and each of them awaits the same Deferred.
                refreshJob = async {
                    when (val response =
                        HttpHelper.get("profile/subscribed/2", silent = suppressErrors)) {
                        is JsonObjectResult -> {
                            try {
                                val comment =
                                    response.data.getBoolean(NotificationType.CommentOnMyCard.name)
                                val chat = response.data.getBoolean(NotificationType.ChatMessage.name)
                                // optBoolean falls back to false when Mention is missing, while
                                // the comment and chat keys are required. A missing comment or
                                // chat key throws JSONException, and no setting is changed.
                                val mention = response.data.optBoolean(NotificationType.Mention.name)
                                // postValue defers setValue to the main thread, so the overridden
                                // setValue writes the same preference again. The explicit edit
                                // below stores the values right away, without waiting for the main
                                // thread.
                                mutableCommentsLiveData.postValue(comment)
                                mutableChatLiveData.postValue(chat)
                                mutableMentionLiveData.postValue(mention)
                                prefs.edit {
                                    putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_COMMENTS", comment)
                                    putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_CHAT", chat)
                                    putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_MENTION", mention)
                                }
                            } catch (error: JSONException) {
                                AppLog.error("Error while trying to parse chat/comment push settings", error)
                            }
                        }
                        else -> {
                            // Only request failures show a toast. A parse error above is logged
                            // but never shown.
                            if(!suppressErrors)
                                MessageQueue.showToastRes(R.string.toast_error_push_settings_call_failed)
                        }
                    }
                }
            }
        }
        // Another caller may clear refreshJob between leaving the lock and this read, so it can be
        // null here. Returning then is acceptable because the job that cleared it has already
        // finished.
        val job = refreshJob
        if (job == null) {
            AppLog.error("Something went wrong creating the job to refresh the push notification settings.",
                    tag = "PushNotificationSettings")
            return
        }
        job.await()
        // Every caller waiting on the same job clears it once its await returns. A caller arriving
        // after that starts a fresh request instead of reusing a finished result.
        if (refreshJob != null) {
            synchronized(lock) {
                refreshJob = null
            }
        }
    }

    /**
     * Entry point for updating the comment setting.
     */
    fun updateCommentSetting(value: Boolean, suppressErrors: Boolean = false) {
        // The LiveData changes only when the backend confirms the update. On failure it keeps its
        // previous value, so a UI bound to it can snap back.
        togglePushNotification(commentEndpoint, value,  { if(it) mutableCommentsLiveData.postValue(value) }, suppressErrors)
    }

    /**
     * Entry point for updating the chat setting.
     */
    fun updateChatSetting(value: Boolean, suppressErrors: Boolean = false) {
        togglePushNotification(chatEndpoint, value, { if(it) mutableChatLiveData.postValue(value) }, suppressErrors)
    }

    /**
     * Entry point for updating the mention setting.
     */
    fun updateMentionSetting(value: Boolean, suppressErrors: Boolean = false) {
        togglePushNotification(mentionEndpoint, value, { if(it) mutableMentionLiveData.postValue(value) }, suppressErrors)
    }
    // !SECTION

    // SECTION -- Private utility methods --
    /**
     * Sends the new value of a push setting to the given endpoint and reports to [onAfter]
     * whether the backend answered with HTTP 200.
     */
    private fun togglePushNotification(endpoint: String,
                                       value: Boolean,
                                       onAfter: ((Boolean) -> Unit)?,
                                        suppressErrors: Boolean) {
        // The post runs on the IO dispatcher in GlobalScope, so it is not cancelled with the
        // caller. onAfter therefore runs on a background thread, which is why callers use
        // postValue.
        launch(Dispatchers.IO) {
            when (val response = HttpHelper.post(endpoint,
                    value.toString(),
                silent = suppressErrors)) {
                is NullResult -> {
                    val success = try {
                        // The call succeeds only on exactly 200. Any other code, or a missing
                        // response, counts as a failure.
                        response.response?.code() == 200
                    } catch (error: JSONException) {
                        AppLog.error("Error while trying to set push settings $endpoint", error)
                        false
                    }

                    // The error toast is skipped while offline mode is enabled, though onAfter is
                    // still called with false.
                    if (!success && TenantSettings.offlineEnabled.value != true && !suppressErrors) {
                        MessageQueue.showToastRes(R.string.push_notifications_set_operation_general_error)
                    }
                    AppLog.checkTag("Update push settings ($endpoint) complete and onAfterListener is $onAfter")
                    onAfter?.invoke(success)
                }
                else -> {
                    // Any result other than NullResult counts as a failed update.
                    if (TenantSettings.offlineEnabled.value != true && !suppressErrors) {
                        MessageQueue.showToastRes(R.string.push_notifications_set_operation_general_error)
                    }
                    AppLog.checkTag("Update push settings ($endpoint) complete and onAfterListener is $onAfter")
                    onAfter?.invoke(false)
                }
            }
        }
    }
    // !SECTION
}
