/*
 * Holds the tenant's startup configuration as LiveData fields that screens observe, along with
 * colours, tab setup and feature switches. Configuration JSON arrives through applyStartupData,
 * either from the copy persisted in prefs when the object is first initialised or from a server
 * refresh started by refresh. applyStartupData spreads the values over the fields with postValue,
 * so observers receive them on the main thread afterwards. It then stores the JSON, minus user
 * data, for the next launch. Turning PIN lock or image persistence off also clears stored PIN
 * settings or cached images, and turning offline support off resets the local database.
 */
package com.prilavik.one.common.dataaccess

import android.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.dataaccess.refreshStartupData
import com.prilavik.one.chat.dataaccess.ChatState
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.data.dal.ImageDao
import com.prilavik.one.data.dal.PrilavikDatabase
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.utils.SecurePreferences
import com.prilavik.one.utils.SystemUtils
import com.prilavik.one.utils.toOnOffString
import java.math.RoundingMode
import java.text.DecimalFormat
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

object TenantSettings {
    private const val PREF_KEY_STARTUP_DATA = "com.prilavik.one.PREF_KEY_STARTUP_DATA"
    private const val PREF_KEY_STARTUP_LAST_REFRESH = "com.prilavik.one.PREF_KEY_STARTUP_LAST_REFRESH"

    data class TabSetting(val id: Int, val name: String, val hidden: Boolean)

    /**
     * Returns the object itself, giving Java callers a static accessor.
     */
    @JvmStatic
    val instance: TenantSettings
        get() = this

    /**
     * Used only to format the minutes left in the log, e.g. 5.256 becomes "5.26".
     */
    private val decimalFormat = DecimalFormat("#.##").apply {
        roundingMode = RoundingMode.HALF_UP
    }
    private val prefs = SecurePreferences.migratingPreferences

    var serverVersion: String? = null
        private set

    val supportMail: LiveData<String> = MutableLiveData()
    val socialEnabled: LiveData<Boolean> = MutableLiveData()
    val searchEnabled: LiveData<Boolean> = MutableLiveData()
    /**
     * postValue ends in setValue on the main thread, so any non-true value, whether posted by
     * applyPinLock or reset, removes the stored PIN and fingerprint flag.
     */
    val pinLockEnabled: LiveData<Boolean> = object : MutableLiveData<Boolean>() {
        override fun setValue(value: Boolean?) {
            super.setValue(value)
            if (value != true) {
                SecurePreferences.edit()
                        .remove("com.prilavik.one.PREF_KEY_PIN")
                        .remove("com.prilavik.one.PREF_KEY_FINGERPRINT_ENABLED")
                        .apply()
            }
        }
    }
    @JvmStatic
    val offlineEnabled: LiveData<Boolean> = MutableLiveData()
    val hideSystemsLoadingFailure: LiveData<Boolean> = MutableLiveData()
    val chatEnabled: LiveData<Boolean> = MutableLiveData()
    val chatAttachmentsEnabled: LiveData<Boolean> = MutableLiveData()
    /**
     * Any non-true value empties the image table; a failure there is only logged, so the new value
     * is kept either way.
     */
    val persistImages: LiveData<Boolean> = object : MutableLiveData<Boolean>() {
        override fun setValue(value: Boolean?) {
            super.setValue(value)
            if (value != true) {
                try {
                    ImageDao().clearTable()
                } catch (e: Exception) {
                    AppLog.error("Error flushing image cache " + e.message)
                }
            }
        }
    }
    val tabSettings: LiveData<List<TabSetting>> = MutableLiveData()
    val companyLogo: LiveData<String> = MutableLiveData()
    @JvmStatic
    val primaryColor: LiveData<Int?> = MutableLiveData()
    /**
     * Follows primaryColor only while it is observed. A null primary colour is passed to darken as
     * 0.
     */
    val darkPrimaryColor: LiveData<Int?> = MediatorLiveData<Int?>().apply {
        addSource(primaryColor) {
            value = darken(it ?: 0)
        }
    }
    @JvmStatic
    val tintColor: LiveData<Int?> = MutableLiveData()
    private val headerFontColor: LiveData<Int?> = MutableLiveData()
    val termsRequired: LiveData<Boolean> = MutableLiveData()

    /**
     * The persisted JSON is applied with updateVersion false so the stored refresh time is not
     * moved forward; otherwise cached data would look fresh and postpone the server refresh.
     */
    init {
        var refresh = isRefreshDue()

        val persistedStartupData = prefs.getString(PREF_KEY_STARTUP_DATA, null)
        if (persistedStartupData != null) {
            try {
                applyStartupData(JSONObject(persistedStartupData), false)
            } catch (e: JSONException) {
                // reset(false) only drops the stored JSON, and refresh is forced even if the
                // timestamp says the data is recent.
                reset(false)
                AppLog.error("Persisted startup data was corrupted.", e)
                refresh = true
            }
        }

        if (refresh) {
            // Runs silently, so a failed startup refresh shows no toast.
            refresh(true)
        }
    }

    /**
     * Removing the timestamp makes isRefreshDue return true, so the next refresh call contacts the
     * server.
     */
    fun acknowledgeTerms() {
        if (termsRequired.value == true) {
            (termsRequired as MutableLiveData<Boolean>).postValue(false)
            prefs.edit().remove(PREF_KEY_STARTUP_LAST_REFRESH).apply()
        }
    }

    /**
     * Due when no timestamp is stored or the last refresh is at least 15 minutes old.
     */
    private fun isRefreshDue(): Boolean {
        var refresh = true
        if (prefs.contains(PREF_KEY_STARTUP_LAST_REFRESH)) {
            // Despite the name, this is the time 15 minutes (900000 ms) before now.
            val oneHourAgo = System.currentTimeMillis() - 15 * 60 * 1000
            val lastTimeMillis = prefs.getLong(PREF_KEY_STARTUP_LAST_REFRESH, 0)
            refresh = lastTimeMillis <= oneHourAgo
            if (!refresh) {
                // Time left before the data is due. For example, a refresh 10 minutes ago gives
                // last - (now - 15 min) = 5 minutes.
                val ageMillis = lastTimeMillis - oneHourAgo
                AppLog.info("Tenant data is still good for another " + decimalFormat.format(ageMillis / 1000.0 / 60) + " minutes.")
            }
        }

        if (refresh) {
            AppLog.info("Tenant data is more than 1 hour old. Trying to refresh.", tag = "TenantSettings")
        }

        return refresh
    }

    /**
     * Returns at once. The call runs in GlobalScope, and the toast on failure appears only when
     * silently is false.
     */
    fun refresh(silently: Boolean = false) {
        if (isRefreshDue()) {
            GlobalScope.launch {
                val success = refreshStartupData()
                if (!success && !silently) {
                    MessageQueue.showToastRes(R.string.toast_error_startup_call_failed)
                }
            }
        }
    }

    /**
     * SupportMail and AppStyle are read with throwing getters, so a JSON object without them
     * raises JSONException before persistStartupData runs. Fields updated before that point keep
     * their new values. updateVersion only decides whether the refresh timestamp is written.
     */
    fun applyStartupData(json: JSONObject, updateVersion: Boolean = true) {
        // Runs first, so the database reset happens before any other field changes.
        applyOfflineMode(json)

        (supportMail as MutableLiveData<String>).postValue(json.getString("SupportMail"))

        (socialEnabled as MutableLiveData<Boolean>).postValue(json.optBoolean("EnableSocial"))

        (searchEnabled as MutableLiveData<Boolean>).postValue(json.optBoolean("EnableSearch"))

        (hideSystemsLoadingFailure as MutableLiveData<Boolean>).postValue(json.optBoolean("HideSystemsLoadingFailure"))

        (chatAttachmentsEnabled as MutableLiveData<Boolean>).postValue(json.optBoolean("EnableChatAttachments"))

        (persistImages as MutableLiveData<Boolean>).postValue(json.optBoolean("EnablePersistImages", false))

        // Tab settings, logo and colours all come from this nested object.
        val appStyle = json.getJSONObject("AppStyle")
        applyTabSettings(appStyle, json.optBoolean("EnableChat"))
        (companyLogo as MutableLiveData<String>).postValue(JsonUtils.optString(appStyle, "CompanyLogo"))

        applyColors(appStyle)

        applyPinLock(json)

        (termsRequired as MutableLiveData<Boolean>).postValue(json.optBoolean("RequireTerms", false))

        serverVersion = JsonUtils.optString(json, "ServerVersion")

        // Only posted when it differs from the current ChatState value, which avoids waking
        // observers needlessly.
        val newChatEnabled = json.optBoolean("EnableChatCreation")
        if (newChatEnabled != ChatState.enabled.value) {
            ChatState.enabled.postValue(newChatEnabled)
        }
        ChatState.message.postValue(JsonUtils.optString(json, "ReportAbuseEmail"))

        // Saved last, so only JSON that was fully applied gets persisted.
        persistStartupData(json, updateVersion)
    }

    private fun persistStartupData(json: JSONObject, registerUpdateTimestamp: Boolean) {
        // The string round trip makes a separate copy, so removing UserInfo leaves the caller's
        // object untouched.
        val persistedStartupData = JSONObject(json.toString())
        persistedStartupData.remove("UserInfo") // Don't store user data permanently

        prefs.edit().putString(PREF_KEY_STARTUP_DATA, persistedStartupData.toString()).apply()
        if (registerUpdateTimestamp) {
            prefs.edit().putLong(PREF_KEY_STARTUP_LAST_REFRESH, System.currentTimeMillis()).apply()
        }
    }

    /**
     * Compares against the current LiveData value, null meaning off. Only a change from on to off
     * wipes the database.
     */
    private fun applyOfflineMode(json: JSONObject) {
        val oldOfflineMode = (offlineEnabled.value) ?: false
        val newOfflineMode = json.optBoolean("OfflineClientSupport", false)
        if (oldOfflineMode && !newOfflineMode) {
            PrilavikDatabase.getInstance().resetDatabase()
        }
        // The flag is also kept in prefs under "OfflineMode" as well as in the LiveData.
        prefs.edit().putBoolean("OfflineMode", newOfflineMode).apply()
        (offlineEnabled as MutableLiveData<Boolean>).postValue(newOfflineMode)
    }

    /**
     * Colours missing from the JSON keep their previous value. A colour object missing R, G or B
     * throws, which is logged and skips the colours after it.
     */
    private fun applyColors(appStyle: JSONObject) {
        try {
            readColor(appStyle, "PrimaryColor")?.let {
                (primaryColor as MutableLiveData<Int>).postValue(it)
            }

            readColor(appStyle, "TintColor")?.let {
                (tintColor as MutableLiveData<Int>).postValue(it)
            }

            readColor(appStyle, "HeaderFontColor")?.let {
                (headerFontColor as MutableLiveData<Int>).postValue(it)
            }
        } catch (e: JSONException) {
            AppLog.error(e.message, e, "TenantSettings")
        }
    }

    /**
     * Without a PinLockSupport object, the current PIN lock value stays as it is.
     */
    private fun applyPinLock(json: JSONObject) {
        val pinLockSupport = json.optJSONObject("PinLockSupport")
        if (pinLockSupport != null) {
            (pinLockEnabled as MutableLiveData<Boolean>).postValue(pinLockSupport.optBoolean("Enabled"))
        }
    }

    /**
     * Builds the five tabs by fixed index: 0 hub, 1 tasks, 2 chat, 3 notifications, 4 services or
     * apps. It edits the list already held by tabSettings, or a default list on first use, and
     * posts it only if a tab changed or this is the first configuration.
     */
    private fun applyTabSettings(appStyle: JSONObject, chatEnabled: Boolean) {
        val tabOverrides = appStyle.optJSONObject("TabSettings")

        var tabs = tabSettings.value as MutableList<TabSetting>?
        if (tabs == null) {
            tabs = mutableListOf(
                    TabSetting(0, PrilavikOne.instance.getString(R.string.hub_tab_name), false),
                    TabSetting(1, PrilavikOne.instance.getString(R.string.tasks_tab_name), false),
                    TabSetting(2, PrilavikOne.instance.getString(R.string.chat_tab_name), false),
                    TabSetting(3, PrilavikOne.instance.getString(R.string.notifications_tab_name), false),
                    TabSetting(4, PrilavikOne.instance.getString(R.string.services_tab_name), false))
        }
        // True only before the first post, which makes sure the default list is published even
        // when nothing differs from it.
        val isFirstConfiguration = tabSettings.value == null

        var updateLiveData = false
        if (tabOverrides == null) {
            // The apply call comes before the || so it always runs; putting updateLiveData first
            // would skip the update once a change was found.
            updateLiveData = applyTabName(tabs, 0, PrilavikOne.instance.getString(R.string.hub_tab_name)) || updateLiveData || isFirstConfiguration
            // With no TabSettings object, every tab goes back to its default name and is shown,
            // whatever chatEnabled says.
            updateLiveData = applyTabName(tabs, 1, PrilavikOne.instance.getString(R.string.tasks_tab_name)) || updateLiveData
            updateLiveData = applyTabName(tabs, 2, PrilavikOne.instance.getString(R.string.chat_tab_name)) || updateLiveData
            updateLiveData = applyTabName(tabs, 3, PrilavikOne.instance.getString(R.string.notifications_tab_name)) || updateLiveData
            updateLiveData = applyTabName(tabs, 4, PrilavikOne.instance.getString(R.string.services_tab_name)) || updateLiveData
        } else {
            // HideTasks only supplies the default for the Tasks tab. An explicit Hidden inside the
            // Tasks override still wins.
            val forceHideTasks = tabOverrides.optBoolean("HideTasks", false)

            updateLiveData = applyTabOverride(tabs, 0, tabOverrides, "Hub", PrilavikOne.instance.getString(R.string.hub_tab_name), false) || updateLiveData || isFirstConfiguration
            updateLiveData = applyTabOverride(tabs, 1, tabOverrides, "Tasks", PrilavikOne.instance.getString(R.string.tasks_tab_name), forceHideTasks) || updateLiveData
            // The chat tab defaults to hidden when chat is disabled, and its own Hidden flag can
            // override that.
            updateLiveData = applyTabOverride(tabs, 2, tabOverrides, "Chat", PrilavikOne.instance.getString(R.string.chat_tab_name), !chatEnabled) || updateLiveData
            updateLiveData = applyTabOverride(tabs, 3, tabOverrides, "Notifications", PrilavikOne.instance.getString(R.string.notifications_tab_name), false) || updateLiveData
            updateLiveData = applyTabOverride(tabs, 4, tabOverrides, "Apps", PrilavikOne.instance.getString(R.string.services_tab_name), false) || updateLiveData
        }

        if (updateLiveData) {
            (tabSettings as MutableLiveData<List<TabSetting>>).postValue(tabs)
            (this@TenantSettings.chatEnabled as MutableLiveData<Boolean>).postValue(chatEnabled)
        }
    }

    /**
     * Puts back the default name and makes the tab visible, returning true only if either of these
     * changed.
     */
    private fun applyTabName(tabs: MutableList<TabSetting>, index: Int, defaultName: String): Boolean {
        val tab = tabs[index]
        return if (tab.hidden || tab.name != defaultName) {
            tabs[index] = tab.copy(name = defaultName, hidden = false)
            true
        } else {
            false
        }
    }

    /**
     * Hidden falls back to defaultHidden. A custom name is read for the current language only when
     * the tab is visible, falling back to defaultName. For example, {"Chat":{"Hidden":true}} hides
     * chat and keeps its default name.
     */
    private fun applyTabOverride(tabs: MutableList<TabSetting>, index: Int, tabOverrides: JSONObject, key: String, defaultName: String, defaultHidden: Boolean): Boolean {
        var hidden = defaultHidden
        var name = defaultName
        val tabOverride = tabOverrides.optJSONObject(key)
        if (tabOverride != null) {
            hidden = tabOverride.optBoolean("Hidden", defaultHidden)
            if (!hidden) {
                val customNameJson = tabOverride.optJSONObject("CustomName")
                if (customNameJson != null) {
                    name = customNameJson.optString(SystemUtils.language, defaultName)
                }
            }
        }

        val tab = tabs[index]
        return if (name != tab.name || hidden != tab.hidden) {
            tabs[index] = tab.copy(name = name, hidden = hidden)
            true
        } else {
            false
        }
    }

    /**
     * Returns null when the key is absent, and the colour is always opaque.
     */
    private fun readColor(appStyle: JSONObject, key: String): Int? {
        return appStyle.optJSONObject(key)?.let {
            Color.rgb(it.getInt("R"), it.getInt("G"), it.getInt("B"))
        }
    }

    private fun darken(color: Int?): Int? {
        if (color == null) {
            return null
        }

        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // Scales brightness by 0.8, so HSV value 1.0 becomes 0.8 while hue and saturation stay the
        // same.
        hsv[2] *= 0.8f // value component
        return Color.HSVToColor(hsv)
    }

    /**
     * With false, only the persisted JSON is removed and no field changes. With true, features go
     * back to defaults. This also clears the PIN settings and image table through the overrides
     * above. hideSystemsLoadingFailure, chatAttachmentsEnabled and termsRequired are not changed.
     */
    fun reset(setDefaultColors: Boolean = true) {
        if (setDefaultColors) {
            (supportMail as MutableLiveData<String>).postValue(null)
            (socialEnabled as MutableLiveData<Boolean>).postValue(false)
            (searchEnabled as MutableLiveData<Boolean>).postValue(false)
            (pinLockEnabled as MutableLiveData<Boolean>).postValue(false)
            (offlineEnabled as MutableLiveData<Boolean>).postValue(false)
            (chatEnabled as MutableLiveData<Boolean>).postValue(true)
            (persistImages as MutableLiveData<Boolean>).postValue(false)
            (companyLogo as MutableLiveData<String>).postValue(null)

            (primaryColor as MutableLiveData<Int>).postValue(ContextCompat.getColor(PrilavikOne.instance, R.color.default_primary_color))
            (tintColor as MutableLiveData<Int>).postValue(ContextCompat.getColor(PrilavikOne.instance, R.color.default_tint_color))
            (headerFontColor as MutableLiveData<Int>).postValue(ContextCompat.getColor(PrilavikOne.instance, R.color.default_header_text_color))

            // Tabs are only reset when a list was already published; visibility and names go back
            // to defaults.
            val tabs = tabSettings.value as MutableList<TabSetting>?
            if (tabs != null) {
                var updateLiveData = false
                updateLiveData = applyTabName(tabs, 0, PrilavikOne.instance.getString(R.string.hub_tab_name)) || updateLiveData
                updateLiveData = applyTabName(tabs, 1, PrilavikOne.instance.getString(R.string.tasks_tab_name)) || updateLiveData
                updateLiveData = applyTabName(tabs, 2, PrilavikOne.instance.getString(R.string.chat_tab_name)) || updateLiveData
                updateLiveData = applyTabName(tabs, 4, PrilavikOne.instance.getString(R.string.services_tab_name)) || updateLiveData
                updateLiveData = applyTabName(tabs, 3, PrilavikOne.instance.getString(R.string.notifications_tab_name)) || updateLiveData

                if (updateLiveData) {
                    (tabSettings as MutableLiveData<List<TabSetting>>).postValue(tabs)
                }
            }

            serverVersion = null
        }
        // The refresh timestamp is kept, so a reset does not by itself make a refresh due.
        prefs.edit().remove(PREF_KEY_STARTUP_DATA).apply()
    }

    /**
     * One-line summary of the feature switches for logging.
     */
    override fun toString(): String {
        return "search = " + searchEnabled.value.toOnOffString() +
                " / social = " + socialEnabled.value.toOnOffString() +
                " / chat = " + chatEnabled.value.toOnOffString() +
                " / chat attachments = " + chatAttachmentsEnabled.value.toOnOffString() +
                " / offline = " + offlineEnabled.value.toOnOffString() +
                " / pin lock = " + pinLockEnabled.value.toOnOffString() +
                " / persist images = " + persistImages.value.toOnOffString() +
                " / terms of use = " + termsRequired.value.toOnOffString()
    }
}
