/*
 * Builds a screen description from JSON, and parseAppScreen is the only way to create one because
 * the constructor is private. Name, view model name and content are required and are read inside
 * one try block. If any of them is missing or malformed, the error is logged and null is returned,
 * so every AppScreen handed out has its lateinit fields set. Header, footer or app bar, refresh
 * action and initial action are optional. Derived properties give the header title, a usable
 * header context action and whether there is a real initial action.
 */
package com.prilavik.one.data

import com.prilavik.one.control.ActionControl
import com.prilavik.one.control.ControlFactory
import com.prilavik.one.control.FooterContainer
import com.prilavik.one.control.MultiAction
import com.prilavik.one.utils.AppLog
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds all relevant information about app screen metadata.
 */
class AppScreen private constructor() {
    /**
     * Assigned only by parseAppScreen, before any other step can fail.
     */
    lateinit var name: String
        private set

    /**
     * Returns the name of the view model associated with the screen.
     */
    lateinit var viewModelName: String
        private set

    /**
     * Returns the content of this screen. Can contain several elements.
     */
    lateinit var appContent: AppContent
        private set

    /**
     * Read only through headerTitle and headerContextAction.
     */
    private var appHeader: AppHeader? = null

    /**
     * Can be assigned twice: first from Footer, then replaced by AppBar when that parses to a
     * non-null container.
     */
    var appBar: FooterContainer? = null
        private set

    var initialAction: ActionControl<*>? = null
        private set

    var refreshAction: ActionControl<*>? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AppScreen
        return hasInitialAction == other.hasInitialAction &&
                name == other.name &&
                viewModelName == other.viewModelName &&
                appHeader == other.appHeader &&
                appBar == other.appBar &&
                initialAction == other.initialAction &&
                refreshAction == other.refreshAction &&
                appContent == other.appContent
    }

    override fun hashCode(): Int {

        // Reading hasInitialAction here evaluates the lazy value if nothing has read it yet.
        var result = if (hasInitialAction) 1 else 0

        result = 31 * result + (appHeader?.hashCode() ?: 0)
        result = 31 * result + appContent.hashCode()
        result = 31 * result + (appBar?.hashCode() ?: 0)
        result = 31 * result + (initialAction?.hashCode() ?: 0)
        result = 31 * result + (refreshAction?.hashCode() ?: 0)
        result = 31 * result + name.hashCode()
        result = 31 * result + viewModelName.hashCode()
        return result
    }

    companion object {
        private const val APP_NAME_KEY = "Name"
        private const val APP_VIEWMODEL_NAME_KEY = "ViewModelName"
        private const val APP_BAR_KEY = "AppBar"
        private const val APP_HEADER_KEY = "AppHeader"
        internal const val APP_TITLE_KEY = "Title"
        private const val APP_INITIAL_KEY = "InitialAction"
        private const val APP_REFRESH_KEY = "RefreshAction"
        private const val APP_FOOTER_KEY = "Footer"
        private const val APP_CONTENT_KEY = "AppContent"
        private const val APP_CONTENT_KEY_BASE = "Content"

        // Metadata version 4 changed the name 'AppContent' to just 'Content'
        private const val APP_CONTENT_KEY_VERSION = 4

        fun parseAppScreen(json: JSONObject, protocolVersion: Int): AppScreen? {
            val appScreen = AppScreen()
            try {
                appScreen.name = json.getString(APP_NAME_KEY)
                appScreen.viewModelName = json.getString(APP_VIEWMODEL_NAME_KEY)
                // The key depends on the version: protocol 3 reads "AppContent" and protocol 4
                // reads "Content". A missing object throws, and the method returns null.
                val appContentJson = json.getJSONObject(
                        if (protocolVersion < APP_CONTENT_KEY_VERSION) APP_CONTENT_KEY else APP_CONTENT_KEY_BASE
                )
                appScreen.appContent = AppContent(appContentJson, protocolVersion)
                val footerJson = json.optJSONObject(APP_FOOTER_KEY)
                if (footerJson != null) {
                    // Footer is built through the factory with an extra "FooterControl" argument,
                    // unlike the other controls.
                    appScreen.appBar =
                        ControlFactory.create(footerJson, protocolVersion, "FooterControl") as FooterContainer?
                }
            } catch (e: JSONException) {
                AppLog.error("Unable to parse app screen JSON: \n$json", e)
                return null
            }

            // The optional parts below are parsed outside the try block, so a missing key just
            // leaves the property at its default.
            val headerJson = json.optJSONObject(APP_HEADER_KEY)
            if (headerJson != null) {
                appScreen.appHeader = AppHeader(headerJson, protocolVersion)
            }
            val refreshObject = json.optJSONObject(APP_REFRESH_KEY)
            if (refreshObject != null) {
                @Suppress("UNCHECKED_CAST")
                appScreen.refreshAction = ControlFactory.create(
                    refreshObject,
                    protocolVersion
                ) as ActionControl<*>?
            }
            val appBarJson = json.optJSONObject(APP_BAR_KEY)
            if (appBarJson != null) {
                // A null result from parse leaves any footer-based appBar in place.
                FooterContainer.parse(appBarJson, protocolVersion)?.let {
                    appScreen.appBar = it
                }
            }
            val initialJson = json.optJSONObject(APP_INITIAL_KEY)
            if (initialJson != null) {
                @Suppress("UNCHECKED_CAST")
                (ControlFactory.create(initialJson, protocolVersion) as ActionControl<*>?)?.let {
                    // The action is flagged as initial before it is stored, so each stored
                    // initialAction carries the flag.
                    it.isInitial = true
                    appScreen.initialAction = it
                }
            }
            return appScreen
        }
    }

    // An empty multi action does not count as an initial action
    val hasInitialAction by lazy {
        // Evaluated once, on first access, after parsing has set initialAction. Null gives false,
        // a MultiAction with no entries gives false, and any other action gives true.
        when (val action = initialAction) {
            null -> false
            is MultiAction -> !action.isEmpty
            else -> true
        }
    }

    /**
     * Returns null when there is no header, or when its context action has no entries (actionCount
     * of 0 or missing).
     */
    val headerContextAction: MultiAction?
        get() {
            val appHeader = appHeader
            return if (appHeader != null && appHeader.hasValidContextAction) {
                appHeader.contextAction
            } else {
                null
            }
        }

    val headerTitle: String?
        get() {
            val appHeader = appHeader
            return appHeader?.title
        }
}
