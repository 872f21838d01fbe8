/*
 * Shows the sign-in web page inside a WebView and turns what the page reports back into a success
 * or failure result for AuthenticateActivity. onCreateView clears cookies and cache, adds a
 * JavaScript bridge named external and a WebViewClient, then loads the signin URL. The page later
 * calls notify on the bridge with a token string. TokenJsInterface parses that string, shows a
 * toast if it failed and invokes its callback, which the fragment passes to onFragmentResult on
 * the hosting activity. The client also fills the stored user id into the page's username fields,
 * hands mailto links to an email app, asks for HTTP credentials through CredentialsDialog and
 * stops with a dialog on SSL errors.
 */
package com.prilavik.one.auth.view.ui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.auth.dataaccess.TokenResponse
import com.prilavik.one.common.dataaccess.UserIdStore
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.utils.AppLog

import java.net.HttpURLConnection

import org.json.JSONException
import org.json.JSONObject

class AuthWebViewFragment : Fragment() {

    /**
     * Object that page JavaScript can call; its callback gets true only when the token parses and
     * reports success, and false on every other path.
     */
    class TokenJsInterface(private val callback: (Boolean) -> Unit) {
        @JavascriptInterface
        fun Notify(token: String?) = notify(token)

        @JavascriptInterface
        fun notify(token: String?) {
            var resultMessage: String? = null
            var tokenResponse: TokenResponse? = null
            // A null or blank token skips parsing, so tokenResponse stays null and the toast below
            // shows the failure text with a null message.
            if (token.isNullOrBlank()) {
                AppLog.error("Error getting token, response is null or empty")
            } else {
                AppLog.checkTag("Token received")
                try {
                    tokenResponse = SecurityToken.parseToken(token)
                    // On success the callback fires with true, and the early return skips the
                    // failure toast.
                    if (tokenResponse.success) {
                        callback(true)
                        return
                    }
                    AppLog.error("Error getting token: ${tokenResponse.message} ${tokenResponse.statusCode}")
                } catch (e: JSONException) {
                    AppLog.error("Error parsing and saving full access token", e)
                }
            }
            // A 403 status maps to the user-deleted text; any other failure uses the server's own
            // message, so a 401 with message X shows X.
            resultMessage =
                if (tokenResponse?.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    PrilavikOne.instance.resources.getString(R.string.authentication_failure_user_deleted)
                } else {
                    tokenResponse?.message
                }
            MessageQueue.showToast(PrilavikOne.instance.resources.getString(R.string.authentication_failure, resultMessage))
            callback(false)
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cast requires the host to be AuthenticateActivity; any other host throws
        // ClassCastException here.
        val activity = this.activity as AuthenticateActivity
        activity.showProgress(getString(R.string.logging_in))
        // Cookies are cleared first so the sign-in page starts without an earlier session's
        // cookies.
        PrilavikOne.clearCookies()
        AppLog.info("Loading authentication WebView...")

        val view = inflater.inflate(R.layout.fragment_authenticate, container, false)
        // Replaces the progress text shown just above; onPageFinished dismisses it.
        activity.showProgressRes(R.string.checking_authentication_dialog)

        val webView: WebView = view.findViewById(R.id.webBrowser)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // The page reaches this object as window.external. The callback looks up the activity
        // again when it is called, so if the fragment is no longer attached by then, the result
        // goes nowhere.
        webView.addJavascriptInterface(
            TokenJsInterface(callback = {
                (this@AuthWebViewFragment.activity as AuthenticateActivity?)?.onFragmentResult(this, it)
            }),
            "external"
        )
        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {
                // Runs after every page load, so the user id is written again on each navigation,
                // such as a redirect to another login page.
                val userId = UserIdStore.encodedUserId
                if (!userId.isNullOrBlank()) {
                    // The stored id is URL-encoded, so it is decoded, then quoted as a JSON string
                    // so that quotes or backslashes stay inside the JavaScript literal; a"b
                    // becomes "a\"b".
                    val userName = JSONObject.quote(Uri.decode(userId))
                    // Both the username and Email fields get the value; if a page lacks one
                    // element, that script fails inside the page only and the other call still
                    // runs.
                    view.evaluateJavascript("document.getElementById('username').value = $userName", null)
                    view.evaluateJavascript("document.getElementById('Email').value = $userName", null)
                }
                activity.dismissProgress()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // The check ignores case. Returning true keeps the WebView from loading the mailto
                // URL and opens an email app chooser instead; other URLs get the default handling.
                if (url?.startsWith("mailto:", true) == true) {
                    val sendtoIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    this@AuthWebViewFragment.startActivity(Intent.createChooser(sendtoIntent, getString(R.string.choose_email_app)))
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest?): Boolean {
                // Newer WebView versions call this overload; it forwards the URL string so both
                // paths share the mailto handling.
                return shouldOverrideUrlLoading(webView, request?.url?.toString())
            }

            override fun onReceivedHttpAuthRequest(
                view: WebView,
                handler: HttpAuthHandler?,
                host: String?,
                realm: String?
            ) {
                // Runs only while the fragment has a context; only username and password reach the
                // handler, and the host and realm handed back by the dialog go unused.
                this@AuthWebViewFragment.context?.also { context ->
                    val credentialsDialog = CredentialsDialog(context, host, realm)
                    credentialsDialog.callback = { sendHost, sendRealm, username, password ->
                        handler?.proceed(username, password)
                    }
                    credentialsDialog.cancelCallback = {
                        handler?.cancel()
                    }
                    credentialsDialog.show()
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // The base implementation cancels the request, so the page does not load over the
                // bad certificate; the dialog below only informs the user.
                super.onReceivedSslError(view, handler, error)
                val context = this@AuthWebViewFragment.context
                if (context != null) {
                    // URLs longer than 40 characters are cut to their first 30 plus an ellipsis,
                    // so a 50-character URL shows 30 characters and the ellipsis; shorter ones
                    // give null and leave the URL out of the message.
                    val trimUrlTo =
                        if (error.url.length > 40) error.url.substring(0, 30) + "\u2026" else null

                    // Maps the primary error code to its constant name for the message; this local
                    // hides the SslError parameter inside the if block.
                    val error =
                        when (error.primaryError) {
                            SslError.SSL_NOTYETVALID -> "SSL_NOTYETVALID"
                            SslError.SSL_EXPIRED -> "SSL_EXPIRED"
                            SslError.SSL_IDMISMATCH -> "SSL_IDMISMATCH"
                            SslError.SSL_UNTRUSTED -> "SSL_UNTRUSTED"
                            SslError.SSL_DATE_INVALID -> "SSL_DATE_INVALID"
                            SslError.SSL_INVALID -> "SSL_INVALID"
                            else -> "SSL_ERROR_UNKNOWN"
                        }

                    // Not cancellable, so the user must press OK, which finishes the activity and
                    // ends the sign-in attempt.
                    AlertDialog.Builder(context)
                        .setTitle(R.string.ssl_error_title)
                        .setMessage(this@AuthWebViewFragment.getString(R.string.ssl_error_message) + error + (
                            if (trimUrlTo!=null) this@AuthWebViewFragment.getString(R.string.ssl_error_message_url) + trimUrlTo
                            else ""
                        ))
                        .setPositiveButton(R.string.ok_text) { dialog, _ ->
                            this@AuthWebViewFragment.activity?.finish()
                            dialog.dismiss()
                        }
                        .setCancelable(false)
                        .create()
                        .show()
                }
                // Outside the if block, so this logs the SslError parameter even when no dialog
                // was shown.
                AppLog.error("SSL error received: $error")
            }
        }

        //start fresh every time the page is shown
        with(webSettings) {
            setSaveFormData(false)
            setAppCacheEnabled(false)
            cacheMode = 2 // WebSettings.LOAD_NO_CACHE
        }
        // Passing true clears disk files as well as memory cache before the first load.
        webView.clearCache(true)
        // A non-empty customer_domain resource is used as the id; only when it is empty does the
        // stored user id go into the id parameter.
        val userId = getString(R.string.customer_domain).let {
            if (it.isEmpty()) UserIdStore.encodedUserId else it
        }
        // Builds the URL from the server base, the signin path with id, the formatted identity
        // provider parameter and force=true.
        webView.loadUrl(
            "${PrilavikOne.serverBaseUrl}/account/signin/?id=$userId${getString(
                R.string.identity_provider_corp_param,
                getString(R.string.identity_provider_corp_value)
            )}&force=true"
        )
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The flag goes in the arguments bundle, which survives fragment recreation, unlike
         * constructor parameters.
         */
        fun newInstance(forceReauth: Boolean): AuthWebViewFragment {
            return AuthWebViewFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("com.prilavik.one.EXTRA_FORCE_REAUTH", forceReauth)
                }
            }
        }
    }
}
