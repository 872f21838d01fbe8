/*
 * Asks for a username and password for an HTTP authentication challenge and reports the result
 * through two callbacks. The dialog is built in the constructor, so callers set callback and
 * cancelCallback afterwards and then call show. The button lambdas read those properties only when
 * clicked, so any assignment made before the click takes effect.
 */
package com.prilavik.one.auth.view.ui

import android.content.Context
import android.net.Uri
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import com.prilavik.one.R
import com.prilavik.one.common.dataaccess.UserIdStore

class CredentialsDialog(context: Context, private val host: String?, private val realm: String?) {

    /**
     * Receives the host and realm given to the constructor plus the typed values; while it is
     * null, OK just closes the dialog.
     */
    var callback: ((host: String?,
        realm: String?,
        username: String, password: String) -> Unit)? = null
    var cancelCallback: (() -> Unit)? = null

    private lateinit var dialog: AlertDialog
    private lateinit var usernameView: EditText
    private lateinit var passwordView: EditText

    init {
        buildDialog(context)
    }

    private fun buildDialog(context: Context) {
        usernameView = EditText(context)
        usernameView.hint = "Username"
        // The stored id is URL-encoded, so it is decoded before display; with no stored id the
        // field stays empty.
        UserIdStore.encodedUserId?.also { userId -> usernameView.setText(Uri.decode(userId)) }

        passwordView = EditText(context)
        passwordView.hint = "Password"
        passwordView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(usernameView)
        layout.addView(passwordView)

        // setCancelable(false) keeps Back and outside taps from closing the dialog; the negative
        // button and the cancel listener both call cancelCallback.
        dialog = AlertDialog.Builder(context)
            .setTitle(R.string.authentication_title)
            .setView(layout)
            .setCancelable(false)
            .setPositiveButton(R.string.ok_text
            ) { _, _ ->
                callback?.invoke(host, realm,
                usernameView.text.toString(), passwordView.text.toString())
            }
            .setNegativeButton(
                R.string.cancel_text
            ) { _, _ -> cancelCallback?.invoke() }
            .setOnCancelListener { cancelCallback?.invoke() }
            .create()
    }

    fun show() {
        dialog.show()
        // With a stored username already filled in, start at the password field
        if (!UserIdStore.encodedUserId.isNullOrBlank()) {
            passwordView.requestFocus()
        } else {
            usernameView.requestFocus()
        }
    }
}
