/*
 * Shows a URL in an embedded web view, or hands it to another app, and follows a file download
 * started from the page. onCreate links the BrowserViewModel's LiveData fields to the views. For
 * http(s) URLs it checks the token state and may re-authenticate before calling loadPage; any
 * other URL goes to ACTION_VIEW and the activity finishes. loadPage sets a WebViewClient that
 * keeps navigation on the server host and passes downloads to the view model's listener. A nested
 * receiver waits for the download-complete broadcast while a download runs, and onCreate skips
 * loading when the view model already holds a download id.
 */
package com.prilavik.one.activities

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelProviders
import com.github.chrisbanes.photoview.PhotoView
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.Authenticator
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.http.getTimeZoneOffset
import com.prilavik.one.http.openUrl
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.utils.SystemUtils
import com.prilavik.one.utils.ValidationState
import com.prilavik.one.utils.showToast
import com.prilavik.one.views.ScreenHeader
import com.prilavik.one.views.VideoEnabledWebView
import kotlinx.coroutines.launch

class BrowserActivity : PrilavikActivity() {

    /**
     * ViewModelProviders returns the same instance after a configuration change, so fields such as
     * downloadId and progress survive rotation while the activity is recreated.
     */
    private val viewModel by lazy { ViewModelProviders.of(this)[BrowserViewModel::class.java] }

    /**
     * Acts both as the download-complete receiver and as a lifecycle observer, so ON_DESTROY
     * unregisters it without an explicit onDestroy override.
     */
    private inner class DownloadFinishedReceiver : BroadcastReceiver(), LifecycleObserver {
        /**
         * Guards both directions, because unregisterReceiver throws IllegalArgumentException for a
         * receiver that is not registered and register can be reached repeatedly from the
         * inProgress observer.
         */
        private var isRegistered = false

        /**
         * Synchronized because register, unregister and onReceive all read and change
         * isRegistered.
         */
        @Synchronized
        fun register() {
            if (!isRegistered) {
                val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                registerReceiver(this, filter)
                isRegistered = true
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        @Synchronized
        fun unregister() {
            if (isRegistered) {
                unregisterReceiver(this)
                isRegistered = false
            }
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            // Falls back to -1 when the broadcast has no download id extra.
            val receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            val downloadId = viewModel.downloadId.value
            // Broadcasts for other downloads are ignored; on a match the view model is told and
            // the receiver unregisters at once instead of waiting for ON_DESTROY.
            if (downloadId != null && receivedId == downloadId) {
                viewModel.onDownloadFinished(receivedId)
                unregister()
            }
        }
    }

    /**
     * Lazy so one receiver exists per activity instance, which keeps register, unregister and the
     * lifecycle observer on the same object.
     */
    private val downloadFinishedReceiver by lazy { DownloadFinishedReceiver() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        // Starts with the page spinner visible before any page or download state arrives.
        viewModel.downloading.value = true

        viewModel.fileName.observe(this, Observer { fileName ->
            findViewById<ScreenHeader>(R.id.toolbar).setHeaderTitle(fileName)
        })
        viewModel.imageUrl.observe(this, Observer { imageUrl ->
            imageUrl ?: return@Observer
            val imageView = findViewById<PhotoView>(R.id.image_display)
            imageView.isVisible = true
            PicassoManager.loadIntoView(imageView, imageUrl)
        })

        // Every true value calls register, which is safe because register returns early once
        // isRegistered is set.
        viewModel.inProgress.observe(this, Observer { inProgress ->
            if (inProgress == true) {
                showDownloadProgress(true)
                downloadFinishedReceiver.register()
            } else {
                showDownloadProgress(false)
            }
        })
        // Both branches finish the activity, so a file with no matching app still closes the
        // browser after the toast.
        viewModel.viewIntent.observe(this, Observer { intent ->
            intent ?: return@Observer
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(Intent.createChooser(intent, getString(R.string.open_with)))
            } else {
                showToast(this, R.string.no_app_found_for_file)
            }
            finish()
        })
        viewModel.progress.observe(this, Observer { progress ->
            progress ?: return@Observer
            findViewById<ProgressBar>(R.id.download_progress).progress = progress
        })
        viewModel.failed.observe(this, Observer { failed ->
            failed ?: return@Observer
            showRetryState(failed)
        })
        viewModel.paused.observe(this, Observer { paused ->
            paused ?: return@Observer
            showWaitingState(paused)
        })
        // True shows the retry views with the page-load message, and tapping them clears the
        // request. The false value that follows hides the views and reloads the web view.
        viewModel.retryRequested.observe(this, Observer { retry ->
            retry ?: return@Observer
            showRetryState(
                retry,
                View.OnClickListener { viewModel.clearRetryRequest() },
                R.string.page_load_failed
            )
            if (!retry) {
                findViewById<VideoEnabledWebView>(R.id.web_view).reload()
            }
        })
        // A null value counts as not downloading, so the page spinner is hidden.
        viewModel.downloading.observe(this, Observer { downloading ->
            findViewById<ProgressBar>(R.id.page_progress).isVisible = downloading == true
        })

        // Added before the early return, so a receiver registered again after rotation is still
        // unregistered when this activity is destroyed.
        lifecycle.addObserver(downloadFinishedReceiver)

        //Don't execute further instructions if there is a download in progress
        if (viewModel.downloadId.value != null) return

        // startsWith("http") accepts both http and https; a URI with no scheme takes the else
        // branch and is sent to ACTION_VIEW.
        intent.data?.let { url ->
            if (url.scheme?.startsWith("http") == true) {
                viewModel.fileName.value = url.toString()
                viewModel.downloading.value = true
                // Empty or Expired tokens show a toast and ask for authentication, and the page
                // loads only if it succeeds. After a failure nothing loads and the spinner set
                // just above stays visible. Every other state loads the page directly.
                viewModel.mainScope.launch {
                    when (SecurityToken.getValidationState()) {
                        ValidationState.Empty,
                        ValidationState.Expired -> {
                            MessageQueue.showToastRes(R.string.auth_token_expired_reauth)
                            Authenticator.requireAuthentication(this@BrowserActivity) { authSuccessful ->
                                if (authSuccessful) {
                                    viewModel.mainScope.launch {
                                        loadPage(url.toString(), savedInstanceState)
                                    }
                                }
                            }
                        }
                        else -> {
                            viewModel.mainScope.launch {
                                loadPage(url.toString(), savedInstanceState)
                            }
                        }
                    }
                }
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, url))
                finish()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadPage(url: String, savedInstanceState: Bundle?) {
        val webView = findViewById<VideoEnabledWebView>(R.id.web_view)
        // After recreation the saved WebView state, including its history, is restored instead of
        // issuing a new request, so the extra headers are only sent on a fresh load.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            val clientHeaders = mapOf(
                "X-Prilavik-MobileClient-Version" to PrilavikOne.versionName,
                "Accept-Language" to SystemUtils.languageTag,
                "UserDeviceType" to "1",
                "X-Prilavik-UtcOffset" to getTimeZoneOffset().toString()
            )
            // The bearer token is only sent to the configured server host
            val extraHeaders =
                if (Uri.parse(url).host.equals(PrilavikOne.serverHost, ignoreCase = true)) {
                    // Map plus puts the Authorization header first; on a duplicate key the
                    // right-hand map would win, but the two maps share no keys.
                    mapOf("Authorization" to "Bearer ${SecurityToken.getBinarySecurityToken()}") + clientHeaders
                } else {
                    clientHeaders
                }
            webView.loadUrl(url, extraHeaders)
        }
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hides the loading spinner, once the page is fully loaded
                viewModel.downloading.value = false
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                // Hides the spinner, provided some portion
                // of the expected page has already been made visible
                viewModel.downloading.value = false
                // Shows the visible page's URL as the header title
                if (url != null) {
                    viewModel.fileName.value = url
                }
            }

            // String overload used on devices below API 24; it sends every navigation, not only
            // main-frame ones, through the host check.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                if (handleExternalLink(uri))
                    return true
                return super.shouldOverrideUrlLoading(view, url)
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // On API 24 and up only main-frame navigations leave the app; returning false lets
                // the WebView load subframes and same-host pages itself.
                if (request.isForMainFrame && handleExternalLink(request.url))
                    return true
                return false
            }

            // Every error reported through this older callback requests the retry state.
            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                viewModel.retryRequested.value = true
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                // Errors in images, scripts or frames do not request a retry; only a main-frame
                // failure shows the page-load error.
                if (request.isForMainFrame)
                    viewModel.retryRequested.value = true
            }

            // A host that differs from the server host, ignoring case, or is missing, opens
            // through openUrl and closes this activity. Returning true stops the WebView from
            // loading it.
            private fun handleExternalLink(uri: Uri): Boolean {
                if (!uri.host.equals(PrilavikOne.serverHost, ignoreCase = true)) {
                    openUrl(uri)
                    finish()
                    return true
                }
                return false
            }
        }
        // Downloads started by the page go to the view model, which sets downloadId and inProgress
        // and so brings in the receiver.
        webView.setDownloadListener(viewModel.downloadListener)
    }

    /**
     * When download progress is shown, the page spinner is turned off through the downloading
     * field, so the two indicators never show together.
     */
    private fun showDownloadProgress(downloading: Boolean) {
        if (downloading) {
            viewModel.downloading.value = false
        }
        findViewById<ProgressBar>(R.id.download_progress).isVisible = downloading
        findViewById<TextView>(R.id.download_progress_label).isVisible = downloading
    }

    /**
     * The defaults give the download-failure case: tapping calls viewModel.retry and the label
     * reads download_failed. The listener is set only when failed is true, but the label text is
     * always replaced.
     */
    private fun showRetryState(
        failed: Boolean,
        listener: View.OnClickListener = View.OnClickListener { viewModel.retry() },
        @StringRes errorMessage: Int = R.string.download_failed
    ) {
        for (view in arrayOf(
            findViewById<ImageButton>(R.id.retry),
            findViewById<TextView>(R.id.retry_label)
        )) {
            view.isVisible = failed
            if (failed) view.setOnClickListener(listener)
        }
        findViewById<TextView>(R.id.retry_label).setText(errorMessage)
    }

    /**
     * While paused, the bar becomes indeterminate and the label says it is waiting for network;
     * otherwise it shows the downloading text.
     */
    private fun showWaitingState(inProgress: Boolean) {
        findViewById<ProgressBar>(R.id.download_progress).isIndeterminate = inProgress
        findViewById<TextView>(R.id.download_progress_label)
            .setText(if (inProgress) R.string.waiting_for_network else R.string.downloading)
    }

    /**
     * Walks back through the web history first; the default back handling runs only when the
     * WebView has no earlier page.
     */
    override fun onBackPressed() {
        findViewById<VideoEnabledWebView>(R.id.web_view).run {
            if (!canGoBack()) {
                super.onBackPressed()
            }
            goBack()
        }
    }

    /**
     * The WebView state saved here is what loadPage restores when savedInstanceState is not null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<VideoEnabledWebView>(R.id.web_view).saveState(outState)
    }
}
