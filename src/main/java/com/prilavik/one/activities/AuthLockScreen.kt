/*
 * Shows a full-screen, titleless white dialog that goes away only when the security token is no
 * longer locked. onCreateDialog builds the bare dialog window, while onCreateView inflates the
 * lock layout and wires its toolbar menu. Each menu item click launches a Main-dispatcher
 * coroutine that reads the validation state. The job behind those coroutines lives from view
 * creation until onDestroy.
 */
package com.prilavik.one.activities

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.prilavik.one.R
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.utils.ValidationState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AuthLockScreen : DialogFragment(), CoroutineScope {

    private lateinit var job: Job

    override val coroutineContext: CoroutineContext get() = job + Dispatchers.Main

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.auth_lock_screen, container, false)

        // Created here rather than at construction, so the scope is usable only once the view
        // exists.
        job = Job()

        val toolbar = view.findViewById<Toolbar>(com.prilavik.one.novant.R.id.toolbar)

        toolbar.setOnMenuItemClickListener {
            launch {
                val result = SecurityToken.getValidationState()

                // Any state other than Locked dismisses the dialog, not just one success state.
                // While the token stays locked the dialog remains, and another click checks again.
                if (result != ValidationState.Locked) {
                    dialog?.dismiss()
                }
            }

            // Returning true marks the click as handled at once, before the asynchronous check
            // finishes.
            true
        }

        toolbar.inflateMenu(R.menu.auth_lock_screen_menu)


        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog needs an attached activity as its context, and creation stops with an
        // exception without one.
        val context: Context = activity ?: throw IllegalStateException("Tried to create Lock Screen at a detached state")


        val view = RelativeLayout(context)

        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)

        dialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            it.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        }

        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels a validation check still running, so it cannot dismiss the dialog after the
        // fragment is destroyed.
        job.cancel()
    }
}
