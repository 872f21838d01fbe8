/*
 * Keeps the signed-in session's security token, its expiry, refresh id and related flags in
 * memory, and each setter mirrors its value into SecurePreferences so the values survive restarts.
 * The init block loads them once, on first access to the object. When SecurePreferences lacks the
 * token or its expiry, it copies them over from the ordinary shared preferences. Logon or refresh
 * JSON flows through applyTokenResponse into the setters, and getState then derives Empty,
 * Expired, Locked or Valid from the token, the expiry and the time since recordNetworkAccess.
 * getValidationState turns Locked and Expired into recovery attempts; a coroutine Mutex serializes
 * refreshToken, and the class monitor guards the setters.
 */
package com.prilavik.one.auth.dataaccess

import android.content.Context
import com.prilavik.one.PrilavikOne
import com.prilavik.one.config.AppConfig
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.JsonObjectResult
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.utils.SecurePreferences
import com.prilavik.one.utils.StringUtils
import com.prilavik.one.utils.ValidationState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Date

/**
 * Security token data object that retrieves, holds, adjusts and saves the security token.
 *
 */
object SecurityToken {
    /**
     * Null or empty means there is no logon, and getState then reports Empty before looking at any
     * other field.
     */
    private var binarySecurityToken: String? = null
        private set


    /**
     * Held as either non-empty text or null, because setRefreshTokenId turns empty text into null;
     * getValidationState and refreshToken test it only for null.
     */
    private var refreshTokenId: String? = null
    /**
     * Epoch milliseconds of the last successful refresh, or 0; refreshToken skips the request
     * while fewer than 60000 ms have passed since this time.
     */
    private var lastRefreshTokenTime: Long = 0


    /**
     * Null means getState makes no expiry check; otherwise the token counts as Expired once this
     * instant is in the past.
     */
    private var expiresOn: Date? = null
        private set

    private var changePasswordAllowed = false
        private set

    private var customAppUrl: String? = null

    // Last recorded network access time
    private var networkAccessTime: Date? = null

    // Content access time, in seconds. Needed to get the validation state.
    private var contentAccessTime: Long = 0


    /**
     * Runs once, when the object is first used. Each setter called here also writes its value back
     * to SecurePreferences, so a missing key is removed and a present one is rewritten.
     */
    init {
        synchronized(SecurityToken::class) {
            // Reads token and expiration from secure storage for checking token state.
            if (binarySecurityToken == null) {

                setBinarySecurityToken(SecurePreferences.getString("BinarySecurityToken", null))

                // Falls back to the token kept in the ordinary shared preferences and sets it back in the SecurePreferences
                if (binarySecurityToken.isNullOrEmpty()) {
                    setBinarySecurityToken(
                        PrilavikOne.instance.getSharedPreferences(
                            AppConfig.AppInfo.preferencesName,
                            Context.MODE_PRIVATE
                        )
                            .getString("BinarySecurityToken", null)
                    )
                    if (!binarySecurityToken.isNullOrEmpty()) {
                        SecurePreferences.edit().putString("BinarySecurityToken", binarySecurityToken).apply()
                    }
                }

                // The expiry, access times, flags and refresh id are loaded only when a token was
                // found; with no token they keep their defaults of null, 0 and false.
                if (StringUtils.isNotEmpty(binarySecurityToken)) {

                    var expiresTicks = SecurePreferences.getLong("BinarySecurityToken_ExpiresOn", 0)


                    // Falls back to the expiration kept in the ordinary shared preferences
                    // and sets it back in the SecurePreferences.
                    if(expiresTicks > 0) {
                        setExpirationDate(Date(expiresTicks));
                    } else {
                        val sharedPrefsExpires = PrilavikOne.instance.getSharedPreferences(
                            AppConfig.AppInfo.preferencesName,
                            Context.MODE_PRIVATE
                        )
                            .getLong("BinarySecurityToken_ExpiresOn", 0)

                        if (sharedPrefsExpires > 0) {
                            setExpirationDate(Date(sharedPrefsExpires))
                            SecurePreferences.edit().putLong("BinarySecurityToken_ExpiresOn", sharedPrefsExpires).apply()
                        }
                    }

                    val networkAccessTicks = SecurePreferences.getLong("NetworkAccessTime", 0)
                    // With no recorded access, the lock window starts at load time, so a restored
                    // token is not reported Locked straight away.
                    networkAccessTime = if (networkAccessTicks > 0) {
                        Date(networkAccessTicks)
                    } else {
                        Date()
                    }
                    setContentAccessTime(SecurePreferences.getLong("ContentAccessTime", 86400000))

                    setChangePasswordAllowed(SecurePreferences.getBoolean("ChangePasswordAllowed", false))
                    setCustomAppUrl(SecurePreferences.getString("CustomAppUrl", null))
                    setRefreshTokenId(SecurePreferences.getString("RefreshTokenId", null))
                    setLastRefreshTokenTime(SecurePreferences.getLong("LastRefreshTokenTime", 0))
                }
            }
        }
    }

    /**
     * Empty text is treated like null: the key is removed, and getState reports Empty in either
     * case.
     */
    @JvmStatic
    private fun setBinarySecurityToken(binarySecurityToken: String?) {
        // Only available in thread-safe way
        synchronized(SecurityToken::class) {
            this.binarySecurityToken = binarySecurityToken

            if (!binarySecurityToken.isNullOrEmpty()) {
                SecurePreferences.edit().putString("BinarySecurityToken", binarySecurityToken).apply()
                AppLog.log("Token saved in local preferences", tag = "SecurityToken")
            } else {
                SecurePreferences.edit().remove("BinarySecurityToken").apply()
                AppLog.log("Token removed from local preferences", tag = "SecurityToken")
            }
        }
    }

    /**
     * Empty text becomes null here, so the null checks in getValidationState and refreshToken also
     * cover an empty id.
     */
    private fun setRefreshTokenId(refreshTokenId: String?) {
        // Only available in thread-safe way
        synchronized(SecurityToken::class) {
            if (!refreshTokenId.isNullOrEmpty()) {
                this.refreshTokenId = refreshTokenId
                SecurePreferences.edit().putString("RefreshTokenId", refreshTokenId).apply()
                AppLog.log("Refresh Token saved in local preferences", tag = "SecurityToken")
            } else {
                this.refreshTokenId = null
                SecurePreferences.edit().remove("RefreshTokenId").apply()
                AppLog.log("Refresh Token removed in local preferences", tag = "SecurityToken")
            }
        }
    }

    /**
     * Any value of 0 or less clears the timestamp, which lifts the one-minute throttle in
     * refreshToken.
     */
    private fun setLastRefreshTokenTime(time: Long) {
        // Only available in thread-safe way
        synchronized(SecurityToken::class) {
            if (time > 0) {
                lastRefreshTokenTime = time
                SecurePreferences.edit().putLong("LastRefreshTokenTime", time).apply()
                AppLog.log("Last Refresh Token time updated", tag = "SecurityToken")
            } else {
                lastRefreshTokenTime = 0
                SecurePreferences.edit().remove("LastRefreshTokenTime").apply()
                AppLog.log("Last Refresh Token time removed in local preferences", tag = "SecurityToken")
            }
        }
    }

    /**
     * Null drops the expiry, so getState never reports Expired until a new expiry is set.
     */
    @JvmStatic
    private fun setExpirationDate(value: Date?) {
        // Only available in thread-safe way
        synchronized(SecurityToken::class) {
            expiresOn = value
            if (value == null) {
                SecurePreferences.edit().remove("BinarySecurityToken_ExpiresOn").apply()
                AppLog.log("Got no expiration. Removed expiration from local preferences", tag = "SecurityToken")
            } else {
                SecurePreferences.edit().putLong("BinarySecurityToken_ExpiresOn", value.time).apply()
                AppLog.log("Expiration saved in local preferences", tag = "SecurityToken")
            }
        }
    }

    /**
     * Public, so callers can change the flag outside a token response; like the other setters, it
     * persists the value at once.
     */
    fun setChangePasswordAllowed(changePasswordAllowed: Boolean) {
        // Only available in thread-safe way
        synchronized(SecurityToken::class) {
            this.changePasswordAllowed = changePasswordAllowed

            SecurePreferences.edit().putBoolean("ChangePasswordAllowed", changePasswordAllowed).apply()
            AppLog.log("Change Password Allowed saved in local preferences", tag = "SecurityToken")
        }
    }

    private fun setCustomAppUrl(customAppUrl: String?) {
        // Only available in thread-safe way
        synchronized(SecurityToken::class) {
            this.customAppUrl = customAppUrl

            SecurePreferences.edit().putString("CustomAppUrl", customAppUrl).apply()
            AppLog.log("Custom App URL saved in local preferences", tag = "SecurityToken")
        }
    }

    /**
     * The value is in seconds. getState multiplies it by 1000 and compares it with the
     * milliseconds since the last network access; a value of 0 or less turns the Locked check off.
     */
    private fun setContentAccessTime(contentAccessTime: Long) {
        // Only available in thread-safe way
        synchronized(SecurityToken::class) {
            this.contentAccessTime = contentAccessTime

            SecurePreferences.edit().putLong("ContentAccessTime", contentAccessTime).apply()
            AppLog.log("Content Access Time saved in local preferences", tag = "SecurityToken")
        }
    }

    @JvmStatic
    fun getBinarySecurityToken(): String? {
        return binarySecurityToken
    }


    fun getChangePasswordAllowed(): Boolean {
        return changePasswordAllowed
    }

    /**
     * Takes the raw logon response text; the JSONObject constructor throws JSONException when the
     * text is not a JSON object, before any state changes.
     */
    fun parseToken(jsonToken:String): TokenResponse {
        return applyTokenResponse(JSONObject(jsonToken))
    }

    /**
     * Sets the token after logon or refresh
     * @param jsonObject    json data object to set.
     * @return the token response, successful or with the error message and status code.
     */
    private fun applyTokenResponse(jsonObject: JSONObject): TokenResponse {
        // Only available in thread-safe way
        synchronized(SecurityToken::class) {
            // First extract the custom app url, also when the response holds an error.
            val customMobileApp = jsonObject.optJSONObject("customMobileApp")
            // The class monitor is reentrant, so the setters called below take the lock already
            // held here without blocking. The custom app url is overwritten on every response, and
            // set to null when customMobileApp is absent.
            setCustomAppUrl(
                if (customMobileApp != null) JsonUtils.optString(customMobileApp, "AndroidAppUrl") else null
            )

            // Check for errors
            if (!jsonObject.isNull("error")) {
                // An error key holding JSON null counts as no error. On failure the stored token,
                // expiry and refresh id stay as they were, and the status is 0 when statusCode is
                // missing.
                return TokenResponse(false, jsonObject.optString("error", ""), jsonObject.optInt("statusCode", 0))

            } else {
                // getString and getLong throw JSONException if securityToken, tokenType or expires
                // is missing, and in that case only the custom app url has changed.
                val token = jsonObject.getString("securityToken")
                val tokenType = jsonObject.getString("tokenType")
                val refreshTokenId = JsonUtils.optString(jsonObject, "refreshTokenId")
                // The server sends seconds since the epoch; for example, expires 3600 becomes
                // 3600000 ms, the unit that Date and getState use.
                val expires = jsonObject.getLong("expires") * 1000
                // Parsed with toLong, so a non-numeric value throws NumberFormatException before
                // anything is saved; the result is stored as seconds in contentAccessTime.
                val contentAccessAllowedFor = JsonUtils.getString(jsonObject, "contentAccessAllowedFor", "0").toLong()
                val changePasswordAllowed = jsonObject.optBoolean("changePasswordAllowed", false)
                // For any other token type, the securityToken text is stored as received.
                var actualToken = token
                if (tokenType.equals("http://schemas.xmlsoap.org/ws/2009/11/swt-token-profile-1.0", ignoreCase = true)) {
                    // The SWT token is wrapped in markup; its fifth element holds the base64 encoded token
                    val doc = org.jsoup.Jsoup.parseBodyFragment(org.jsoup.Jsoup.parse(token).text())
                    // Throws IndexOutOfBoundsException if the parsed fragment has fewer than five
                    // elements.
                    val e = doc.allElements[4]
                    // The decoded bytes, read as UTF-8, become the stored token in place of the
                    // wrapped markup.
                    val decoded = org.apache.commons.codec.binary.Base64.decodeBase64(e.text().toByteArray())

                    actualToken = String(
                        decoded,
                        Charsets.UTF_8
                    )
                }
                // Values are saved only after every field has parsed. A null or empty
                // refreshTokenId here clears the stored one, so a later expiry yields Expired
                // without a refresh attempt.
                setBinarySecurityToken(actualToken)
                this.setRefreshTokenId(refreshTokenId)
                setContentAccessTime(contentAccessAllowedFor)
                setChangePasswordAllowed(changePasswordAllowed)
                // Replaces any previous expiry, so after a successful response expiresOn is never
                // null.
                saveExpiration(expires)
                AppLog.log("Json Token saved in local preferences", tag = "SecurityToken")
                return TokenResponse(true, null, HttpURLConnection.HTTP_OK)
            }

        }
    }

    private fun saveExpiration(expirationMillis: Long) {
        // Only available in thread-safe way
        synchronized(SecurityToken::class) {
            setExpirationDate(
                Date(
                    expirationMillis
                )
            )
            SecurePreferences.edit().putLong("BinarySecurityToken_ExpiresOn", expirationMillis).apply()
            AppLog.log("setExpiration: $expiresOn", tag = "SecurityToken")
        }
    }

    /**
     * Call this after each network access: it restarts the content access window that getState
     * measures for Locked.
     */
    @JvmStatic
    fun recordNetworkAccess() {
        // Only available in thread-safe way
        synchronized(SecurityToken::class) {
            val now = Date()
            networkAccessTime = now
            SecurePreferences.edit().putLong("NetworkAccessTime", now.time).apply()
        }
    }

    /**
     * Valid and Empty pass through, and Locked goes to checkAuthentication. Expired, the remaining
     * case, tries refreshToken only when a refresh id is held and otherwise stays Expired.
     */
    suspend fun getValidationState():ValidationState {
        return when (getState()) {
            ValidationState.Valid -> ValidationState.Valid
            ValidationState.Locked -> {
                checkAuthentication()
            }
            ValidationState.Empty -> ValidationState.Empty
            else -> {
                if (refreshTokenId != null) {
                    refreshToken()
                } else ValidationState.Expired
            }
        }
    }

    /**
     * The checks run in the order Empty, Expired, Locked, Valid, so a token that is both expired
     * and locked is reported as Expired.
     */
    fun getState(): ValidationState {
        if (binarySecurityToken.isNullOrEmpty()) {
            // Log in was never done or user has been logged out
            return ValidationState.Empty
        }
        val now = System.currentTimeMillis()
        val expires = expiresOn
        if (expires != null && expires.time < now) {
            return ValidationState.Expired
        }
        // With contentAccessTime 300, the token is Locked once 300000 ms or more have passed since
        // networkAccessTime. A null networkAccessTime is treated as -1, which makes the elapsed
        // time exceed any window.
        if (contentAccessTime > 0 && System.currentTimeMillis() - (networkAccessTime?.time ?: -1) >= contentAccessTime * 1000) {
            return ValidationState.Locked
        }
        return ValidationState.Valid
    }


    /**
     * Clears only the token and its expiry. The refresh id, custom app url, flags and access times
     * stay, but getState reports Empty until a new token is applied.
     */
    @JvmStatic
    fun clearStorage() {
        setBinarySecurityToken(null)
        setExpirationDate(null)

        SecurePreferences
            .edit()
            .remove("BinarySecurityToken")
            .remove("BinarySecurityToken_ExpiresOn")
            .apply()
    }

    @JvmStatic
    fun reset() {
        clearStorage()
    }





    /**
     * Only a Locked token while the app is allowed in the foreground triggers refreshStartupData.
     * The state is then evaluated again and returned, and also passed to the callback if one is
     * given; in every other case the first state is returned and the callback is not called.
     */
    private suspend fun checkAuthentication(callback: TokenCallback? = null):ValidationState {
        val state = getState()
        if (state == ValidationState.Locked) {
            // Not using auth if in background
            if (PrilavikOne.isForegroundAllowed) {
                refreshStartupData()
                val repeatState = getState()
                callback?.onState(repeatState)
                return repeatState
            }

        }
        return state
    }

    // One refresh at a time: a caller that waited here finds the refresh time the previous one
    // recorded and gets the current state without a second request.
    private val refreshMutex = Mutex()

    suspend fun refreshToken(callback: TokenCallback? = null):ValidationState {
        return refreshMutex.withLock {
            // Only allow one refresh every minute
            val now: Long = System.currentTimeMillis()
            // Example: a last success at 100000 and now at 150000 gives 160000 >= 150000, so the
            // current state is returned with no request and no callback, and withLock releases the
            // mutex on that return. Only successes set lastRefreshTokenTime, so a failed refresh
            // can be retried at once.
            if (lastRefreshTokenTime + 60000 >= now) {
                // If to many requests, return the current state
                return getState()
            }

            var setToken = false
            val refreshId = refreshTokenId
            if (refreshId != null) {
                val refreshJSON = JSONObject()
                refreshJSON.put("refreshTokenId", refreshId)
                // The current access token is sent along with the refresh id, and the request is
                // made with requireAuth set to false.
                refreshJSON.put("accessToken", binarySecurityToken)
                HttpHelper.post("token/refresh", refreshJSON, requireAuth = false)
                    .apply {
                        // Non-JSON results and unsuccessful responses leave setToken false, so the
                        // method reports Expired. A JSONException thrown by applyTokenResponse
                        // propagates to the caller, with the mutex released.
                        if (this is JsonObjectResult) {
                            val response = this.response
                            if (response != null && response.isSuccessful) {
                                setToken = applyTokenResponse(this.data).success
                                AppLog.error("Token refresh success: setToken=$setToken", tag = "SecurityToken")
                            } else {
                                AppLog.error("Token refresh failed: " + this.response, tag = "SecurityToken")
                            }
                        }else{
                            AppLog.error("Error getting new token: " + this.response?.message(), tag = "SecurityToken")
                        }
                    }

            }
            // A successful refresh records the time that throttles the next call, and reports
            // Valid to both the callback and the caller.
            return if (setToken) {
                setLastRefreshTokenTime(System.currentTimeMillis())
                if (callback != null) callback.onState(ValidationState.Valid)
                ValidationState.Valid
            } else {
                if (callback != null) callback.onState(ValidationState.Expired)
                ValidationState.Expired
            }
        }
    }
}
