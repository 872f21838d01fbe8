/*
 * Hosts a configurable web page inside a form field: it either renders inline HTML or loads a URL,
 * and can route requests for the app's own server through the app's HTTP client. render() builds
 * and configures the WebView and must run before bindData(), which reads the lateinit settings and
 * chooses what to load. When the hosting activity supports full screen, a FullScreenChromeClient
 * toggles video full screen, and its listener attaches the web view and client to the shared
 * FullScreenContainer only while full screen is on. Back navigation and pause, resume and destroy
 * are forwarded to the WebView.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.WebElement
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.StringUtils
import com.prilavik.one.utils.SystemUtils
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.runBlocking

class AppWebViewField(
    context: Context,
    cloudApplication: AppDefinition,
    webControl: WebElement,
    viewModel: ViewModel?,
    container: FullScreenWebHost
) : OneControlView<WebElement>(context, cloudApplication, webControl, viewModel), BackNavigable, LifecycleCallbacks, FieldView {

    private var webView: VideoEnabledWebView? = null
    private lateinit var settings: WebSettings

    companion object {
        /**
         * Builds a hidden, match-parent container and registers it with the context so render()
         * can find it later; any other context gets a logged message and null.
         */
        fun createFullScreenVideoContainer(context: Context): View? {
            if (context is SupportsFullScreen) {
                val container = FullScreenContainer(context)
                container.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                container.visibility = View.GONE
                context.setFullScreenContainer(container)
                return container
            } else {
                com.prilavik.one.utils.AppLog.checkTag("You need to pass a SupportsFullScreen instance to AppWebViewField.createFullScreenVideoContainer!")
                return null
            }
        }

        // Loads the resource through the app's own HTTP client
        private fun handleHttpRequest(url: String): WebResourceResponse {
            var mimeType: String? = null
            var encoding: String? = null
            var dataSteam: InputStream? = null
            val result = runBlocking {
                HttpHelper.get(url, versioned = false, parseBody = false)
            }
            result.response?.body()?.let { body ->
                body.contentType()?.let { contentType ->
                    mimeType = contentType.type() + "/" + contentType.subtype()
                    contentType.charset()?.let {
                        encoding = it.name()
                    }
                }
                dataSteam = body.byteStream()
            }
            return WebResourceResponse(mimeType, encoding, dataSteam)
        }
    }

    /**
     * The screen that hosts web fields: its content outside the full-screen video, and the
     * container that shows the video full screen.
     */
    interface Listener {
        val noFullScreenContainer: View
        var fullScreenController: FullScreenContainer?
    }

    /**
     * Implemented by the hosting context; render() needs both a full-screen container and a
     * non-null observeViewModels() view, or full-screen video is not wired up.
     */
    interface SupportsFullScreen {
        fun getFullScreenContainer(): FullScreenContainer?
        fun observeViewModels(): View?
        fun setFullScreenContainer(container: FullScreenContainer)
    }

    /**
     * Container that hosts the web view's full-screen video.
     */
    class FullScreenContainer(
        context: Context
    ) : FrameLayout(context) {
        /**
         * Set only while video is full screen, by the toggle listener in render(); null otherwise.
         */
        internal var webView: VideoEnabledWebView? = null
        internal var webChromeClient: FullScreenChromeClient? = null

        /**
         * Returns true if it handled back: first by leaving full-screen video, then by going back
         * in the page history. Returns false when no web view is attached, meaning full screen is
         * not active.
         */
        fun exitFullScreen(): Boolean {
            val view = webView ?: return false

            if (webChromeClient?.exitFullScreen() == true) {
                return true
            } else if (view.canGoBack()) {
                view.goBack()
                return true
            }
            return false
        }

        /**
         * Does nothing unless full screen is active; it leaves full screen or steps back once,
         * then pauses the web view.
         */
        fun hideFullScreen() {
            if (webView != null) {
                exitFullScreen()
                webView?.onPause()
            }
        }
    }

    init {
        // Registers for the host's lifecycle events so onDestroy can release the WebView.
        container.addLifeCycleListener(this)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun render() {
        inflate(context, R.layout.app_webview_field, this)
        orientation = VERTICAL

        // The WebView is looked up through a different R class from the one used to inflate the
        // layout.
        val view = findViewById<VideoEnabledWebView>(com.prilavik.one.novant.R.id.web_view)

        // General settings
        settings = view.settings.apply {
            loadWithOverviewMode = true
            builtInZoomControls = true
            useWideViewPort = false
            textZoom = 100
        }

        // HTML related settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

        // Intercept links, load them in WebView instead of the browser
        view.webViewClient = object : WebViewClient() {
            // Every navigation, including link clicks, stays in this WebView; returning true stops
            // the default handling.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                view.loadUrl(url)
                return true
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest?
            ): Boolean {
                return shouldOverrideUrlLoading(view, request?.url?.toString())
            }

            // Non-proxied fields never intercept, so the WebView fetches everything itself.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                return if (oneControl.isProxied) {
                    shouldInterceptRequest(view, request.url.toString())
                } else {
                    super.shouldInterceptRequest(view, request)
                }
            }

            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                // Only URLs whose host matches the server host, ignoring case, are intercepted;
                // unparseable URLs fall through to normal loading.
                val intercept = if (oneControl.isProxied) {
                    var isPrilavik = false
                    try {
                        isPrilavik = URL(url).host.equals(PrilavikOne.serverHost, true)
                    } catch (ex: MalformedURLException) {
                        // do nothing - just assume that the resource is not located on the Prilavik server
                    }
                    isPrilavik
                } else false
                return if (intercept) handleHttpRequest(url) else super.shouldInterceptRequest(view, url)
            }
        }

        // Start from the screen height
        var height = SystemUtils.getScreenHeight(view.context as Activity)

        // Use the configured height unless the field is full screen
        if (oneControl.height != 0 && !oneControl.isFullScreen) {
            // A configured height of 4 gives 360; a screen height of 2000 with no configured
            // height, or in full screen, gives 1700.
            height = oneControl.height * 90
        }
        // Otherwise use the screen height minus a fixed offset
        else {
            height -= 300
        }

        view.layoutParams = view.layoutParams.also {
            it.height = height
        }

        this.webView = view

        (context as? SupportsFullScreen)?.let { container ->
            val fullScreenContainer = container.getFullScreenContainer() ?: return
            // Either lookup returning null ends render() here, leaving the default chrome client.
            val viewModel = container.observeViewModels() ?: return

            val chromeClient = FullScreenChromeClient(viewModel, fullScreenContainer, null, webView)

            chromeClient.setToggleListener(object : FullScreenChromeClient.ToggleListener {
                @Suppress("DEPRECATION")
                override fun onToggled(isFullScreen: Boolean) {
                    // The context must be an AppCompatActivity here or the cast throws.
                    val activity = context as AppCompatActivity
                    val actionBar = activity.supportActionBar
                    val flags: Int
                    if (isFullScreen) {
                        // Attaching the client and view lets FullScreenContainer.exitFullScreen
                        // act while video is full screen; they are cleared again on exit so it
                        // returns false afterwards.
                        fullScreenContainer.webChromeClient = chromeClient
                        fullScreenContainer.webView = webView
                        flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                        actionBar?.hide()
                    } else {
                        fullScreenContainer.webChromeClient = null
                        fullScreenContainer.webView = null
                        flags = View.SYSTEM_UI_FLAG_VISIBLE
                        actionBar?.show()
                    }
                    val decorView = activity.window.decorView
                    decorView.systemUiVisibility = flags
                }
            })

            this.webView?.webChromeClient = chromeClient
        }
    }

    override fun bindData() {
        // Inline HTML is used only for non-proxied fields; proxied ones fall to the URL branch.
        if (oneControl.hasHtmlContent() && !oneControl.isProxied) {
            val resolvedFieldContents = viewModel.resolveBindings(oneControl.htmlContent)
            // An empty or null binding result still loads a minimal placeholder page instead of
            // leaving the view blank.
            var htmlContents = if (resolvedFieldContents.isNullOrEmpty()) {
                "<html><body><br/><hr></body></html>"
            } else resolvedFieldContents
            // Appended style keeps images inline and scales them down to the view width.
            htmlContents += "<style>img{display: inline;height: auto;max-width: 100%;}</style>"

            webView?.loadData(htmlContents, "text/html; charset=utf-8", "UTF-8")
        } else if (StringUtils.isNotEmpty(oneControl.url)) {
            // URL content is laid out with a wide viewport, unlike the inline HTML set up in
            // render(); this needs render() to have set settings.
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true

            viewModel.resolveBindings(oneControl.url)?.let { resolvedUrlField ->
                if (resolvedUrlField.isNotBlank()) {
                    val fieldUrl = if (oneControl.isProxied) {
                        // The resolved value is treated as a path on the server, so "/page"
                        // becomes serverBaseUrl followed by "/page".
                        val proxiedUrl = PrilavikOne.serverBaseUrl + resolvedUrlField
                        AppLog.checkTag("Web Proxy URL:$proxiedUrl")
                        proxiedUrl
                    } else resolvedUrlField

                    // Any URL containing ".pdf" is shown through the Google Docs viewer, with the
                    // target URL-encoded so its own query string survives inside the viewer's url
                    // parameter.
                    if (fieldUrl.contains(".pdf")) {
                        webView?.loadUrl("https://docs.google.com/gview?embedded=true&url=${Uri.encode(fieldUrl)}")
                    } else {
                        webView?.loadUrl(fieldUrl)
                    }
                }
            }
        }
    }

    /**
     * Back navigation follows the page history; with no history it reports false so the host
     * handles back.
     */
    override fun canNavigateBack(): Boolean = webView?.canGoBack() ?: false

    override fun navigateBack() {
        webView?.goBack()
    }

    override fun onSaveInstanceState(bundle: Bundle) {}
    /**
     * The WebView is paused and resumed with field activation, not with the host lifecycle
     * callbacks below.
     */
    override fun activate() {
        webView?.onResume()
    }

    override fun deactivate() {
        webView?.onPause()
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun onLowMemory() {
    }

    override fun onDestroy() {
        // Releases the WebView; the reference is kept, so nothing should use the field afterwards.
        webView?.destroy()
    }

}
