/*
 * Loads remote images through a single Picasso instance that is built on first use, either into an
 * ImageView or into a bitmap callback. Every public entry point calls initPicasso first, which
 * installs an OkHttp downloader whose interceptor adds client headers to each image request.
 * Requests then get a network policy from the tenant's image-persistence setting and a circle or
 * max-texture transform. Callback loads stay in a set until their target reports success or
 * failure and removes itself.
 */
package com.prilavik.one.image

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.http.getTimeZoneOffset
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SystemUtils
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import java.net.HttpURLConnection
import java.util.LinkedHashSet

object PicassoManager {
    /**
     * Checked before the lock and again inside it in initPicasso, so only one thread installs the
     * singleton; it is set only after installation.
     */
    private var initialized = false

    // Picasso keeps only weak references to targets, so pending ones are held here.
    private val strongReferences: MutableSet<ImageCallback> by lazy {
        LinkedHashSet<ImageCallback>()
    }

    /** ! Callback held in a strong reference.
     *
     */
    fun loadImageWithCallback(
        callback: (Bitmap?) -> Unit,
        url: String,
        isProfileImage: Boolean = false,
        size: ImageUtils.Size? = null
    ) {
        initPicasso()
        val request = Picasso.get().load(url).configureRequest()

        // When a size is given, the image is scaled and center-cropped to fill exactly width by
        // height.
        size?.let {
            request.resize(size.width, size.height).centerCrop()
        }

        if (isProfileImage) {
            request.transform(CircleTransform())
        } else {
            request.transform(MaxTextureTransform())
        }

        // The target is added before into() because Picasso may deliver a memory-cached bitmap
        // synchronously inside that call, and the removal in the callback must then find it.
        val listener = ImageCallback(callback)
        strongReferences.add(listener)
        request.into(listener)
    }

    @JvmStatic
    @JvmOverloads
    fun loadIntoView(
        imgVw: ImageView,
        url: String,
        isProfileImage: Boolean = false,
        defaultImage: Drawable? = null,
        size: ImageUtils.Size? = null,
        loadCallback: Callback? = null
    ) {
        initPicasso()

        var request = Picasso.get()
            .load(url)
            .transform(if (isProfileImage) CircleTransform() else MaxTextureTransform())
            .configureRequest()

        size?.let {
            request.resize(size.width, size.height).centerCrop()
        }

        if (defaultImage != null) {
            // One drawable serves both while loading and when the load fails.
            request.placeholder(defaultImage).error(defaultImage)
        }

        request.into(imgVw, loadCallback)
    }

    /** Cancels a load still pending for the view, so it does not paint over what the view shows now. */
    fun cancelRequest(imgVw: ImageView) {
        initPicasso()
        Picasso.get().cancelRequest(imgVw)
    }

    private fun initPicasso() {
        if (!initialized) {
            synchronized(PicassoManager::class.java) {
                if (!initialized) {
                    Picasso.setSingletonInstance(
                        Picasso.Builder(PrilavikOne.instance)
                            .downloader(
                                OkHttp3Downloader(
                                    OkHttpClient.Builder()
                                        .addInterceptor(ImageHeaderInterceptor)
                                        .apply {
                                            // Read once, when the client is built; later changes
                                            // to the setting don't add or remove the disk cache,
                                            // though configureRequest still reads it for each
                                            // request.
                                            if (TenantSettings.persistImages.value == true) {
                                                cache(
                                                    Cache(
                                                        PrilavikOne.instance.cacheDir,
                                                        PrilavikOne.cacheQuotaBytes
                                                    )
                                                )
                                            }
                                        }
                                        .build()
                                )
                            ).loggingEnabled(false).build()
                    )
                    initialized = true
                }
            }
        }
    }

    /**
     * Persistence on: normal cache use, or cache only (OFFLINE) when foreground work isn't
     * allowed. Persistence off or unset (null): the HTTP cache is neither read nor written for
     * this request.
     */
    private fun RequestCreator.configureRequest(): RequestCreator {
        if (TenantSettings.persistImages.value == true) {
            if (!PrilavikOne.isForegroundAllowed) {
                networkPolicy(NetworkPolicy.OFFLINE)
            }
        } else {
            networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
        }
        return this
    }

    /**
     * A null callback still lets the target clear itself from the set.
     */
    private class ImageCallback(private val callback: ((Bitmap?) -> Unit)?) : Target {

        companion object {
            private var instanceCount = 0
        }

        /**
         * Each instance gets its own serial as its hash code, and equals is identity, so targets
         * wrapping the same lambda stay distinct entries in the set.
         */
        private val serial: Int = instanceCount++

        override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
            AppLog.warn("Image load failed.", e)
            // Removal comes before the callback, so the entry is dropped even if the callback
            // throws.
            strongReferences.remove(this)
            callback?.invoke(null)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
            strongReferences.remove(this)
            callback?.invoke(bitmap)
        }

        override fun equals(other: Any?): Boolean {
            return other === this
        }

        override fun hashCode(): Int {
            return serial
        }
    }

    private object ImageHeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            AppLog.checkTag("Loading picture from ${chain.request().url()}.")

            var newRequest = chain.request().newBuilder()
                .addHeader("X-Prilavik-MobileClient-Version", PrilavikOne.versionName)
                .addHeader("Accept-Language", SystemUtils.languageTag)
                .addHeader("UserDeviceType", "1")
                .addHeader("X-Prilavik-UtcOffset", getTimeZoneOffset().toString())

            // Case-insensitive host match; images from any other host never carry the bearer
            // token.
            if (PrilavikOne.serverHost.equals(chain.request().url().host(), true)) {
                newRequest =
                    newRequest.addHeader(
                        "Authorization",
                        "Bearer ${SecurityToken.getBinarySecurityToken()}"
                    )
            }

            val response = chain.proceed(newRequest.build())

            // Only logged; the response passes through unchanged for Picasso to handle, and 404 is
            // not logged.
            if (response.code() != HttpURLConnection.HTTP_OK && response.code() != HttpURLConnection.HTTP_NOT_FOUND) {
                AppLog.checkTag("PicassoManager.intercept - Error getting image: ${response.code()}")
            }

            return response
        }
    }
}
