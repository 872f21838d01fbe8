/*
 * Sends authenticated HTTP requests to the app's server through one shared OkHttp client and turns
 * each reply into a Result subclass. The public get, post, put and delete functions all hand off
 * to makeCall, each passing a lambda that sets the method and body. Only get also passes lambdas
 * that read from and write to the caches. makeCall runs on the IO dispatcher and works in this
 * order: token check, URL building, cache lookup, headers, the blocking call, handling of 511 and
 * 403 codes, storing the body, and parsing. parseResponse sorts body text by its first character
 * into object, array, boolean, string or null results.
 */
package com.prilavik.one.http

import android.os.Handler
import android.os.Looper
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.Authenticator
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.DataCache
import com.prilavik.one.utils.SystemUtils
import com.prilavik.one.utils.ValidationState
import com.prilavik.one.utils.showToast
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object HttpHelper {
    /**
     * Returns the object itself, so Java callers can use HttpHelper.getInstance() as well as
     * HttpHelper.INSTANCE.
     */
    @JvmStatic
    val instance: HttpHelper
        get() = this

    /**
     * Second-tier store keyed by the full request URL. get reads it only after DataCache misses,
     * and reads or writes it only while TenantSettings.offlineEnabled is true.
     */
    interface SecondLevelCache {
        fun get(key: String): String?
        fun put(key: String, value: String)
    }

    /**
     * buildUrl puts the path between the server base URL and the relative path. For example, V2
     * with "users/1" gives base + "/api/v2/users/1", because each path already ends with a slash.
     */
    enum class ApiVersion(val path: String) {
        OLD("/2013-01/"),
        V2("/api/v2/"),
        NEW("/api/")
    }

    /**
     * Connect, read and write timeouts are each one minute, so the 30-second slow-connection toast
     * can appear well before a timeout ends the call.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(1, TimeUnit.MINUTES)
        .readTimeout(1, TimeUnit.MINUTES)
        .writeTimeout(1, TimeUnit.MINUTES)
        .build()

    // Result returned when a request fails with an I/O error that is not a connection error.
    private val emptyResult = VoidResult()

    private val jsonMediaType = MediaType.parse("application/json; charset=utf-8")

    /**
     * The cache is consulted only when parseBody is true and either allowOffline is set or the app
     * is not foreground-allowed. In every other case, GET always goes to the network, but a
     * successful body is still stored.
     */
    suspend fun get(
        path: String,
        version: ApiVersion = ApiVersion.V2,
        allowOffline: Boolean = false,
        cache: SecondLevelCache? = null,
        versioned : Boolean = true,
        parseBody : Boolean = true,
        requireAuth : Boolean = true,
        silent : Boolean = false) = makeCall(path, version, versioned, parseBody, requireAuth, silent, "GET",

        // Request modifier
        { this },

        // Cache lookup.
        { url ->
            if (parseBody && (allowOffline || !PrilavikOne.isForegroundAllowed)) {

                // Look for DataCache value.
                var value = DataCache.get(url)

                // If DataCache value was missing, then retrieve alternative cached value.
                // If this is null, then no cached value is available.
                // Unless second level cache disabled in settings.
                if( value.isNullOrBlank() && TenantSettings.offlineEnabled.value == true ) {
                    if (cache != null) {
                        value = cache.get(url)
                        AppLog.checkTag("Getting data from second level cache: $value", null, "HttpHelper");
                    }
                }

                // If a value is present, then find if we can turn it into a parsed result.
                if (value != null) {

                    // Stored text goes through the same parser with isCached set to true and no
                    // Response, so object and array results are marked as cached.
                    val possibleResult = parseResponse(value, url, null, true)

                    // If we found a cached value, then use it.
                    if (possibleResult !is NullResult) {
                        AppLog.checkTag("Retrieved value from cache: $possibleResult", null, "HttpHelper")
                        // A non-null result from this lambda makes makeCall return it at once,
                        // with no network request.
                        return@makeCall possibleResult

                        // If cached value was actually null, then remove it from cache.
                    } else {
                        // Only the DataCache entry is removed, not the second-level entry.
                        // Execution then reaches the final null return, so the network call goes
                        // ahead even in the background.
                        DataCache.remove(url)
                    }

                    // If no cached value was found, but app is in background, abort fetching the page.
                } else if (!PrilavikOne.isForegroundAllowed) {

                    // NothingResult stops makeCall before any request while the app is in the
                    // background and nothing usable is cached.
                    return@makeCall NothingResult
                }
            }
            // A null result tells makeCall that no cached result exists and it should do the
            // request.
            return@makeCall null
        },
        { url, value ->
            if( value != null ) {
                // Called only for successful responses that were read as text, so a null body is
                // never stored.
                DataCache.put(url, value)
                if( TenantSettings.offlineEnabled.value == true ) {
                    cache?.put(url, value)
                }
            }
        })

    /**
     * Maps useOld to OLD or V2, so NEW can't be reached through this overload.
     */
    suspend fun get(
        path: String,
        useOld: Boolean,
        allowOffline: Boolean = false,
        cache: SecondLevelCache? = null,
        versioned : Boolean = true,
        parseBody : Boolean = true,
        requireAuth : Boolean = true,
        silent : Boolean = false
    ) : Result<*> {
        return get(path, if (useOld) ApiVersion.OLD else ApiVersion.V2, allowOffline, cache,
                versioned, parseBody, requireAuth, silent)
    }


    /**
     * Has no cache lambdas, so POST results are never read from or written to either cache.
     */
    suspend fun post(
        path: String,
        body: Any? = null,
        version: ApiVersion = ApiVersion.V2,
        versioned : Boolean = true,
        parseBody : Boolean = true,
        requireAuth : Boolean = true,
        silent : Boolean = false) = makeCall(path, version, versioned, parseBody, requireAuth, silent,  "POST",
        {
            // as? gives null for any body that isn't a MultipartBuilder. That body, or a null from
            // build(), falls through to the JSON branch.
            val multipartBody = (body as? MultipartBuilder)?.build()
            if(multipartBody != null) {
                post(multipartBody)
            } else {
                // Sends the body's toString() text, so a JSONObject goes out as its serialized
                // JSON. A null body becomes an empty string.
                post(RequestBody.create(jsonMediaType, body?.toString() ?: ""))
            }
        })

    suspend fun post(
        path: String,
        body: Any? = null,
        useOld: Boolean,
        versioned : Boolean = true,
        parseBody : Boolean = true,
        requireAuth : Boolean = true,
        silent : Boolean = false
    ) : Result<*> {
        return post(path, body,
                if (useOld) ApiVersion.OLD else ApiVersion.V2,
            versioned, parseBody, requireAuth, silent)
    }

    /**
     * Builds its body the same way post does and likewise skips caching.
     */
    suspend fun put(
        path: String,
        body: Any? = null,
        version: ApiVersion = ApiVersion.V2,
        versioned : Boolean = true,
        parseBody : Boolean = true,
        requireAuth : Boolean = true,
        silent : Boolean = false) = makeCall(path, version, versioned, parseBody, requireAuth, silent,  "PUT",
        {
                val multipartBody = (body as? MultipartBuilder)?.build()
                if(multipartBody != null) {
                    put(multipartBody)
                } else {
                    put(RequestBody.create(jsonMediaType, body?.toString() ?: ""))
                }
        })

    suspend fun delete(
        path: String,
        version: ApiVersion = ApiVersion.V2,
        versioned : Boolean = true,
        parseBody : Boolean = true,
        requireAuth : Boolean = true,
        silent : Boolean = false) = makeCall(path, version, versioned, parseBody, requireAuth, silent, "DELETE",
        {
            delete()
        })

    /**
     * Does the request and returns its Result, calling itself again after a 511 if the token is
     * refreshed or the user signs in again. Each retry repeats every step, including the token
     * check and cache lookup.
     */
    private suspend fun makeCall(
        path: String,
        version: ApiVersion = ApiVersion.V2,
        versioned : Boolean = true,
        parseBody : Boolean = true,
        requireAuth: Boolean = true,
        silent : Boolean = false,
        method: String,
        requestModifier: Request.Builder.() -> Request.Builder,
        cacheLookup: ((url: String) -> Result<*>?)? = null,
        cacheStore: ((url: String, value: String?) -> Unit)? = null
    ): Result<*> = withContext(Dispatchers.IO) {

        // Only the Empty state blocks the call; any other state goes on to the request.
        if (requireAuth && SecurityToken.getState() == ValidationState.Empty) {
            AppLog.warn("Could not make call to $path without a non-empty token.", null, "HttpHelper")
            return@withContext NothingResult
        }

        // When versioned is false, path must already be a full URL.
        val url = if (versioned) buildUrl(path, version) else path

        AppLog.info("Starting $method call for $url", null, "HttpHelper")

        // The lookup comes after the token check, so cached data is not returned when auth is
        // required and the token is empty.
        if (cacheLookup != null) {
            val cached = cacheLookup.invoke(url)
            if (cached != null) {
                return@withContext cached
            }
        }

        val requestBuilder = Request.Builder()
                .url(url)

        // The bearer header is added whenever a token exists, even when requireAuth is false.
        val securityToken = SecurityToken.getBinarySecurityToken()
        if (securityToken != null) {
            requestBuilder.header("Authorization", "Bearer $securityToken")
        }

        requestBuilder
            .header("UserDeviceType", "1") // TODO: Document what this number is and why it is sent.
            .header("X-Prilavik-MobileClient-Version", PrilavikOne.versionName)
            .header("Content-Type", "application/json; charset=utf-8") // aka. HttpHelper.jsonMediaType
            .header("X-Prilavik-UtcOffset", getTimeZoneOffset().toString())
            .header("Accept-Language", SystemUtils.languageTag)

        // The modifier runs last, after the common headers, so it can set the method and body on
        // the same builder.
        val request = requestModifier.invoke(requestBuilder).build()

        val runnable = Runnable {
                if(!silent) {
                    showToast(PrilavikOne.instance, R.string.toast_slow_connection)
                }
        }

        // Schedules the slow-connection toast for 30 seconds later on the main looper. It is
        // cancelled once execute returns or throws, so the toast shows only for calls slower than
        // that.
        mainHandler.postDelayed(runnable, 30*1000)


        // -1 means no I/O error, 0 means an I/O error, and 1 means an I/O error whose message
        // contains "connect".
        var errorType = -1
        var response: Response? = null
        try {
            // Blocks the current IO-dispatcher thread until the server replies or a timeout
            // throws.
            response = client.newCall(request).execute()
        }
        catch (e: IOException) {
            AppLog.checkTag("Request timed out.", e, "HttpHelper")
            if(!silent) {
                // Shows the timed-out toast for every IOException, not only timeouts, unless
                // silent is set.
                launch(Dispatchers.Main) {
                    showToast(PrilavikOne.instance, R.string.toast_request_timed_out)
                }
            }
            errorType = 0
            val message = e.message
            // For example, "failed to connect to host" gives 1 and "timeout" stays 0. The match is
            // case-sensitive.
            if(message != null && (message.contains("connect"))){
                errorType = 1
            }
        }

        // Runs before every later return, so the delayed toast can't fire after the call has
        // finished.
        mainHandler.removeCallbacks(runnable)


        if (errorType != -1) {
            AppLog.checkTag("Timeout result is $errorType")
            // Connection failures return EmptyVoidResult. Every other I/O error returns the same
            // shared emptyResult instance.
            return@withContext if(errorType == 1) { EmptyVoidResult } else emptyResult
        }

        if (response == null) {
            AppLog.warn("Response was null without timing out.")
            return@withContext NothingResult
        }


        // The network access is recorded only for successful responses.
        if (response.isSuccessful) { // Also considers 2xx requests successful.
            SecurityToken.recordNetworkAccess()
            AppLog.info("Calling $url was successful.\nResponse: $response", null, "HttpHelper")
        } else {
            // A 511 means the access token has to be refreshed.
            if (response.code() == 511) {
                AppLog.info("Calling $url yielded a 511.\nResponse: $response", null, "HttpHelper")

                // If the refresh makes the token Valid, the whole call is repeated without asking
                // the user to sign in.
                val state = SecurityToken.refreshToken()
                if (state == ValidationState.Valid) {
                    AppLog.info("Retrying call to $url after token refresh.", null, "HttpHelper")
                    return@withContext makeCall(path, version, versioned, parseBody, requireAuth, silent, method, requestModifier, cacheLookup, cacheStore)
                }

                AppLog.info("Token expired. Reauthenticating and retrying call.", null, "HttpHelper")
                launch(Dispatchers.Main) {
                    showToast(PrilavikOne.instance, R.string.auth_token_expired_reauth)
                }

                // Suspends until the Authenticator callback gives a Boolean. true repeats the call
                // and false returns NothingResult. The callback must resume only once.
                if (suspendCoroutine<Boolean> { continuation -> Authenticator.requireAuthentication(PrilavikOne.instance) { continuation.resume(it) } }) {
                    return@withContext makeCall(path, version, versioned, parseBody, requireAuth, silent, method, requestModifier, cacheLookup, cacheStore)
                }

                return@withContext NothingResult
            }

            // A 403 means the user has been deleted.
            if (response.code() == 403) {
                AppLog.info("Access forbidden by server, will re-auth user.", null, "HttpHelper")
                launch(Dispatchers.Main) {
                    showToast(PrilavikOne.instance, R.string.authentication_failure_user_deleted)
                }

                // Returns NothingResult without retrying or reading the body.
                return@withContext NothingResult
            }

            // Any other failing code goes on to body parsing, so callers get the parsed error
            // body, which is not cached.
            AppLog.info("Calling $url did not succeed.\nResponse: $response", null, "HttpHelper")
        }

        var body: String? = null
        if(parseBody){
            // The body can be read only once, so it is read into a string here and that string is
            // used for both storing and parsing.
            body = response.body()?.string()
            // Only bodies from successful calls are stored, so an error body from a failed call
            // never ends up cached.
            if (response.isSuccessful) cacheStore?.invoke(url, body)
        }


        AppLog.checkTag("$method\nresponse: $response\nbody: $body", null, "HttpHelper")
        // When parseBody is false, UnparsedResult hands over the Response with its body still
        // unread.
        return@withContext if(parseBody) {  parseResponse(body, url, response)   } else {
            UnparsedResult(response)
        }

    }

    /**
     * Like the ApiVersion overload, but limited to OLD or V2.
     */
    fun buildUrl(relativeUrl: String, useOld: Boolean = false): String =
        buildUrl(relativeUrl, if (useOld) ApiVersion.OLD else ApiVersion.V2)

    fun buildUrl(relativeUrl: String, endpointApiVersion: ApiVersion) =
        "${PrilavikOne.serverBaseUrl}${endpointApiVersion.path}$relativeUrl"

    /**
     * Handler on the main looper that posts and cancels the slow-connection toast from IO threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Sorts by prefix with no trimming. "{..." becomes JsonObjectResult and "[..." becomes
     * ArrayResult; if either fails to parse as JSON, the result is a StringResult. "true" or
     * "FALSE" becomes BoolResult, and blank or null becomes NullResult. " {" with a leading space
     * is a StringResult.
     */
    private fun parseResponse(body: String?, url : String, response: Response?, isCached : Boolean = false): Result<*> {

        try {
            if (body == null || body.isBlank()) {
                return NullResult(response, isCached)
            }

            return if (body.startsWith("{")) {
                try {
                    JsonObjectResult(response, JSONObject(body), isCached)
                } catch (e: JSONException) {
                    StringResult(response, body)
                }
            } else if (body.startsWith("[")) {
                try {
                    ArrayResult(response, JSONArray(body), isCached)
                } catch (e: JSONException) {
                    StringResult(response, body)
                }
            } else if (isBooleanLiteral(body)) {
                val b = body.toBoolean()
                BoolResult(response, b)
            } else {
                StringResult(response, body)
            }
        } catch (e: JSONException) {
            AppLog.warn("Could not parse result value for call $url.\n", null, "HttpHelper")
            AppLog.checkTag("Value was: $body.", null, "HttpHelper")
            return NullResult(response, isCached)
        }

    }

    /**
     * Whole-string match ignoring case, so "True" matches but "true\n" does not and becomes a
     * StringResult.
     */
    private fun isBooleanLiteral(body: String) = body.equals("true", ignoreCase = true)
            || body.equals("false", ignoreCase = true)

}
