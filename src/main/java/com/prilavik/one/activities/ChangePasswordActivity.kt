/*
 * Shows the account password-change web page inside a WebView for the current user, framed by the
 * app's toolbar and slide animations. The WebView gets JavaScript and a client that shows a
 * loading dialog when each page starts and dismisses it when the page finishes. The page is loaded
 * only when SecurityToken reports that password change is allowed; otherwise the WebView stays
 * blank.
 */
package com.prilavik.one.activities

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.common.dataaccess.UserIdStore
import com.prilavik.one.views.ScreenHeader

class ChangePasswordActivity : PrilavikActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enter animation slides in from the right; finish() plays the mirrored slide so leaving
        // reverses the entry.
        overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left)
        setContentView(R.layout.activity_change_password)
        val toolbar = findViewById<ScreenHeader>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowHomeEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
            setDisplayShowCustomEnabled(false)
        }
        SecurityToken.getBinarySecurityToken()
        val webView = findViewById<WebView>(R.id.change_password_web_view)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // The client is attached before loadUrl so the first load already drives the progress
        // dialog; redirects start and finish pages again, so the dialog can appear and hide more
        // than once.
        findViewById<WebView>(R.id.change_password_web_view).webViewClient = object: WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                dismissProgress()
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showProgressRes(R.string.loading_dialog_text)
            }
        }
        if(SecurityToken.getChangePasswordAllowed()){
            // The address joins the server base URL, the change-password path, the encoded user id
            // and a query fragment formatted from string resources.
            val url = PrilavikOne.serverBaseUrl + "/account/changepassword/?" +
                    "id=" + UserIdStore.encodedUserId +
                    getString(R.string.identity_provider_corp_param, getString(R.string.identity_provider_corp_value))
            findViewById<WebView>(R.id.change_password_web_view).loadUrl(url)
        }
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish() so this exit transition replaces the default one.
        overridePendingTransition(R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)
    }

}
