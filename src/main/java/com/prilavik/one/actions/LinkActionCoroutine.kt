/*
 * Turns a link action into an opened URL: bindings resolve the text, the proxy helper may rewrite
 * it, and the context opens it.
 */
package com.prilavik.one.actions

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.prilavik.one.control.LinkAction
import com.prilavik.one.data.ViewModel
import com.prilavik.one.http.openUrl
import com.prilavik.one.utils.SystemUtils

internal suspend fun linkActionCoroutine(viewModel: ViewModel, action: LinkAction, context: Context): Actionable {

    val uriText = viewModel.resolveBindings(action.url) ?: return false
    val internalUriText = SystemUtils.proxyUrl(uriText, action.isProxied)
    // A blank URL or a non-Activity context fails the action without opening anything.
    val uri = if(internalUriText.isNotBlank() && context is Activity){ Uri.parse(internalUriText)}else{return false}

    return context.openUrl(uri)
}
