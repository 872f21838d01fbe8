package com.prilavik.one.utils

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.view.View
import com.prilavik.one.PrilavikOne
import com.prilavik.one.control.ComponentElement
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.link.rpn.RpnExpression
import okhttp3.HttpUrl
import org.apache.commons.codec.binary.Base64
import java.io.UnsupportedEncodingException
import java.util.Locale

object SystemUtils {

    val language: String
        get() {
            val locale = Locale.getDefault()
            return locale.language
        }

    val languageTag: String
        get() {
            return Locale.getDefault().toLanguageTag()
        }

    /**
     * With useProxy, the URL's bytes are Base64-encoded and then URI-encoded into the burl query
     * of the server's image proxy. Otherwise the URL is returned unchanged.
     */
    fun proxyUrl(url: String, useProxy: Boolean): String {
        var proxyUrl = url
        if (useProxy) {
            try {
                val base64EncodedUrl = Base64.encodeBase64(proxyUrl.toByteArray()).toString(Charsets.UTF_8)
                val encodedUrl = Uri.encode(base64EncodedUrl)
                proxyUrl = String.format("%s/api/v2/remoteweb/img/?burl=%s", PrilavikOne.serverBaseUrl, encodedUrl)

                AppLog.info("Proxied URL for " + url + " is " + proxyUrl)
            } catch (ignored: UnsupportedEncodingException) {
            }

        }

        return proxyUrl
    }

    fun normalizeUrl(urlString: String): String {
        // Falls back to the input when okhttp cannot parse it, so invalid URLs pass through
        // untouched.
        return HttpUrl.parse(urlString)?.toString() ?: urlString
    }

    /**
     * Determines whether a control should be shown or not.
     *
     * @param oneControl The control to check.
     * @param cloudApp The owning cloudApp. If another model than the regular viewModel for the
     * app should be used, a different model can be supplied using the viewModel parameter of this method.
     * @return True if the control should be shown, otherwise false.
     */
    fun shouldShowControl(oneControl: ComponentElement<*>, cloudApp: AppDefinition, viewModel: ViewModel?): Boolean {
        val visibleBinding = oneControl.visibleBinding
        // A null or blank binding means always visible.
        return if (visibleBinding.isNullOrBlank()){
            true
        } else
            RpnExpression(visibleBinding).evaluate(viewModel ?: cloudApp.viewModel) ?: true
    }

    /**
     * Updates the visibility of the passed in control.
     *
     * @param vw The view representing the control.
     * @param oneControl The control whose visibility should be changed.
     * @param cloudApp The owning cloudApp. If another model than the regular viewModel for the
     * app should be used, a different model can be supplied using the viewModel parameter of this method.
     * @return True if the view is now visible, otherwise false.
     */
    fun updateVisibility(vw: View, oneControl: ComponentElement<*>, cloudApp: AppDefinition, viewModel: ViewModel): Boolean {
        if (shouldShowControl(oneControl, cloudApp, viewModel)) {
            vw.visibility = View.VISIBLE
            return true
        } else {
            // GONE rather than INVISIBLE, so hidden controls take no layout space.
            vw.visibility = View.GONE
            return false
        }
    }

    /**
     * Returns the height of the screen.
     * @param activity Activity from which the height should be retrieved.
     * @return The height of the screen in pixels.
     */
    fun getScreenHeight(activity: Activity): Int {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        // getSize reports the usable display area, which can exclude system decorations.
        display.getSize(size)
        return size.y
    }

    /**
     * returns the height of the status bar, looked up through the platform's
     * "status_bar_height" dimension resource.
     * @return 0 if not found, else the actual height.
     */
    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resources = context.resources
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the resource does not exist, leaving the result at 0.
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }
}
