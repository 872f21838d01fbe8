package com.prilavik.one.actions

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.prilavik.one.R
import com.prilavik.one.control.EmailAction
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.showToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun emailActionCoroutine(viewModel: ViewModel, action: EmailAction, context: Context): Actionable {
    val email = viewModel.resolveBindings(action.email)
    val subject = viewModel.resolveBindings(action.subject)
    val body = viewModel.resolveBindings(action.body)
    // Subject and body are percent-encoded into the mailto URI, spaces aside, with null values
    // treated as empty; the recipient is appended as a "to" query parameter only when the
    // resolved email is non-null.
    val mailUri = Uri.parse("mailto:?subject=${Uri.encode(subject ?: "", " ")}&body=${Uri.encode(body ?: "", " ")}${email?.let { "&to=$it" } ?: ""}")
    Intent(Intent.ACTION_VIEW).apply {
        data = mailUri
    }.also {
        if (it.resolveActivity(context.packageManager) != null) {
            context.startActivity(it)
        } else {
            // The toast is posted on the main dispatcher because this coroutine may be running on
            // another thread.
            withContext(Dispatchers.Main) {
                context.showToast(R.string.toast_no_app_for_email)
            }
            // Returns false when no installed activity can handle the mailto intent.
            return false
        }
    }
    return true
}
