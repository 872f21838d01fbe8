/*
 * Shows long toasts from a string or resource id and restyles their text views with the app's
 * notification style. The Activity versions post the work to the UI thread. The Context versions
 * run on the caller's thread, and the nullable-context functions do nothing without a context.
 */
package com.prilavik.one.utils

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.prilavik.one.R

 fun Context.showToast(textId: Int) {
    showToast(resources.getString(textId))
}

fun Context.showToast(text: String) {
    val toast = Toast.makeText(this, text, Toast.LENGTH_LONG)
    styleToastViews(toast).show()
}

fun Activity.showToast(textId: Int) {
    showToast(resources.getString(textId))
}

fun Activity.showToast(text: String) {
    // The cast picks the Context overload; without it the call would resolve back to this Activity
    // overload and recurse.
    runOnUiThread(Runnable { (this as Context).showToast(text) })
}

/** Plain-function forms of the extensions above; without a context no toast is shown. */
@JvmName("showToastIn")
fun showToast(context: Context?, textId: Int) {
    context?.showToast(textId)
}

@JvmName("showToastIn")
fun showToast(context: Context?, text: String) {
    context?.showToast(text)
}

/**
 * Walks the view tree from the toast's root. A null view matches neither branch, so the toast is
 * returned unstyled.
 */
private fun styleToastViews(toast: Toast, view: View? = toast.view): Toast {
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            styleToastViews(toast, child)
        }
    } else if (view is TextView) {
        view.gravity = Gravity.CENTER_VERTICAL
        val layoutParams = view.layoutParams
        if (layoutParams is LinearLayout.LayoutParams) {
            // The OR keeps any horizontal gravity already set and adds vertical centering; the
            // params are reassigned so the change takes effect.
            layoutParams.gravity = layoutParams.gravity or Gravity.CENTER_VERTICAL
            view.layoutParams = layoutParams
        }
        view.applyTextStyle(R.style.TextAppearance_Prilavik_Notification, R.dimen.style_notification_line_multiplier, TextUtils.OPEN_SANS_SEMIBOLD)
    }
    return toast
}
