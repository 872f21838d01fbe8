/*
 * Describes embedded web content from JSON: inline HTML or a URL, a required height, and for
 * version 4 and up a full-screen flag plus optional base server, card page index and proxy flag.
 * Strict reads come first inside one try block, so a missing "Height" or "IsFullScreen" leaves
 * every later field at its default. createView hands off to createWebViewField, which builds an
 * AppWebViewField with the container. Equality and hashing cover the parsed fields, the derived
 * hasHtmlContent() result and aspectRatio.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.optStringOrNull
import com.prilavik.one.views.AppWebViewField
import com.prilavik.one.views.FullScreenWebHost
import org.json.JSONException
import org.json.JSONObject

class WebElement(json: JSONObject, version: Int, parent: ComponentElement<*>?) : ComponentElement<View>(json, version, parent) {
    /**
     * This class leaves it at 0.0, so it affects equals and hashCode only through that value.
     */
    private var aspectRatio = 0.0
    // region Public Properties
    val htmlContent: String?
    val url: String?
    var height: Int = 0
        /**
         * Only the init block here can set these values.
         */
        private set
    var isFullScreen: Boolean = false
        private set

    // Version 4 specific attributes
    private var baseServer: String? = null
    /**
     * Stays 0 when "CardPageIndex" is absent or the version is below 4.
     */
    private var cardPageIndex: Int = 0
    /**
     * optBoolean gives false when "IsProxied" is absent.
     */
    var isProxied: Boolean = false
        private set
    // endregion
    // region Initialization
    init {
        this.htmlContent = json.optStringOrNull("HtmlContent")
        this.url = json.optStringOrNull("Url")
        try {
            // getInt throws when "Height" is missing, which skips all version 4 fields, so they
            // keep their defaults.
            this.height = json.getInt("Height")
            if (version >= 4) {
                // Also a strict read: a missing "IsFullScreen" leaves baseServer, cardPageIndex
                // and isProxied unset.
                this.isFullScreen = json.getBoolean("IsFullScreen")
                this.baseServer = json.optStringOrNull("BaseServer")
                this.cardPageIndex = json.optInt("CardPageIndex")
                this.isProxied = json.optBoolean("IsProxied")
            }
        } catch (e: JSONException) {
            // The error is logged and construction continues with the values read so far.
            AppLog.error(String.format("There was an error parsing Web data. JSON: %s", json.toString()), e)
        }
    }
    // endregion
    // region Factory
    fun createWebViewField(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor): AppWebViewField =
        AppWebViewField(context, cloudApplication, this, viewModel, container)

    /**
     * Passes the container on to the view, unlike the text and video elements.
     */
    override fun createView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor) =
        createWebViewField(context, cloudApplication, viewModel, container, actionsContext)
    // endregion
    // region Members
    fun hasHtmlContent(): Boolean = !htmlContent.isNullOrEmpty()
    // endregion
    // region Equals
    override fun equals(other: Any?): Boolean {
        return if (this === other) true else when {
            other == null || javaClass != other.javaClass -> false
            !super.equals(other) -> false
            else -> {
                other as WebElement
                // Double values are compared with compareTo, so 0.0 and -0.0 differ and NaN equals
                // NaN.
                this.cardPageIndex == other.cardPageIndex &&
                        this.height == other.height &&
                        this.isFullScreen == other.isFullScreen &&
                        this.isProxied == other.isProxied &&
                        this.hasHtmlContent() == other.hasHtmlContent() &&
                        this.aspectRatio.compareTo(other.aspectRatio) == 0 &&
                        this.baseServer == other.baseServer &&
                        this.htmlContent == other.htmlContent &&
                        this.url == other.url
            }
        }
    }

    /**
     * Covers the same fields as equals, so equal elements hash alike.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (baseServer?.hashCode() ?: 0)
        result = 31 * result + cardPageIndex
        result = 31 * result + height
        result = 31 * result + (htmlContent?.hashCode() ?: 0)
        // compareTo(false) yields 1 for true and 0 for false, and an Int's hashCode is the number
        // itself.
        result = 31 * result + isFullScreen.compareTo(false).hashCode()
        result = 31 * result + (if (isProxied) 1 else 0)
        // Folds the 64 bits of the double into an Int by XOR-ing the high half into the low half,
        // the same way Double.hashCode does.
        val temp = java.lang.Double.doubleToLongBits(aspectRatio)
        result = 31 * result + (temp xor temp.ushr(32)).toInt()
        result = 31 * result + (url?.hashCode() ?: 0)
        // Adds 1 when there is HTML content and 0 when there is none.
        result = 31 * result + hasHtmlContent().compareTo(false)
        return result
    }
    // endregion
}
