/*
 * Runs a snackbar message's action when its button is tapped, then removes that message from
 * MessageQueue.
 */
package com.prilavik.one.main.view.ui

import android.view.View

import com.prilavik.one.messages.SnackMessageModel
import com.prilavik.one.dialog.MessageQueue

class SnackbarClickListener(
    private val message: SnackMessageModel
) : View.OnClickListener {

    override fun onClick(v: View?) {
        message.action()
        MessageQueue.dismiss(message)
    }
}
