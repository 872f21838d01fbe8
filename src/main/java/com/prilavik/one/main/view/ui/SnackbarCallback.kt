/*
 * Runs a snackbar message's dismiss hook and removes it from MessageQueue when the bar closes for
 * any reason other than its action button, which SnackbarClickListener handles instead.
 */
package com.prilavik.one.main.view.ui

import com.google.android.material.snackbar.Snackbar
import com.prilavik.one.messages.SnackMessageModel
import com.prilavik.one.dialog.MessageQueue

class SnackbarCallback(
    private val message: SnackMessageModel
) : Snackbar.Callback() {

    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        super.onDismissed(transientBottomBar, event)
        if (event != DISMISS_EVENT_ACTION) {
            message.onDismiss()
            MessageQueue.dismiss(message)
        }
    }
}
