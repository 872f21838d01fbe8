/*
 * Shows and edits the saved login for one backend system passed in as the "system" argument.
 * onCreate reads that system, and onCreateView sets the status text, colour and button states from
 * its credentialState and wires the save and clear buttons. Save runs saveSystemCredentials in a
 * coroutine and pops the back stack when it returns true. Clear asks for confirmation through
 * MessageQueue, then sends a DELETE; on a 204 it marks the system "NoLogonSaved" and updates
 * SystemsDelegate before popping. All coroutines run on the main dispatcher under one Job, which
 * onDestroy cancels.
 */
package com.prilavik.one.preferences.view.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.prilavik.one.R
import com.prilavik.one.actions.saveSystemCredentials
import com.prilavik.one.messages.ErrorMessage
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.data.BackendSystem
import com.prilavik.one.databinding.BackendSystemsCredentialsBinding
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.utils.SystemsDelegate
import com.prilavik.one.utils.showToast
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BackendSystemsCredentialsFragment : Fragment(), CoroutineScope {

    private lateinit var binding: BackendSystemsCredentialsBinding
    private lateinit var backendSystem: BackendSystem
    /**
     * Parent of every coroutine launched here, so cancelling it in onDestroy stops any pending
     * save or clear work.
     */
    private val job = Job()

    /**
     * Combining job with Dispatchers.Main lets the launch blocks touch views, toasts and the
     * fragment manager directly.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "system" argument queues an exit error, and backendSystem stays unset.
        arguments?.getParcelable<BackendSystem>("system")?.run { backendSystem = this }
            ?: run {
                MessageQueue.showError(
                    ErrorMessage(
                        getString(R.string.error_could_not_load_system),
                        critical = true
                    )
                )
                return
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Requires the host to be a PrilavikActivity; the clicks and progress dialogs below depend
        // on it.
        val activity = activity as PrilavikActivity
        // Without a system (see onCreate) there is nothing to show.
        if (!::backendSystem.isInitialized) return null

        binding = BackendSystemsCredentialsBinding.inflate(inflater, container, false)
        binding.headerTitle = backendSystem.systemName

        // The clear button is shown only from apiLevel 3 upward; the NoLogonSaved branch below can
        // still hide it again.
        if (SystemsDelegate.apiLevel >= 3) {
            binding.clearButton.visibility = View.VISIBLE
        } else {
            binding.clearButton.visibility = View.GONE
        }

        // Set initial system view data
        when (backendSystem.credentialState) {
            "LogonSavedButInvalid" -> {
                binding.systemStatus.text = getString(R.string.creds_LogonSavedButInvalid)
                binding.systemStatus.setTextColor(Color.RED)
                // For a saved logon only a hint is shown and the password is emptied, so the user
                // must type both fields again to save.
                binding.userName.hint = getString(R.string.creds_hidden_security)
                binding.userPassword.setText("")
            }
            "Unknown" -> {
                binding.systemStatus.text = getString(R.string.creds_Unknown)
                binding.systemStatus.setTextColor(Color.RED)
            }
            "NoLogonSaved" -> {
                binding.systemStatus.text = getString(R.string.creds_NoLogonSaved)
                binding.systemStatus.setTextColor(Color.RED)
                binding.clearButton.visibility = View.GONE
            }
            "LogonSavedAndValid" -> {
                binding.systemStatus.text = getString(R.string.creds_LogonSavedAndValid)
                binding.systemStatus.setTextColor(Color.parseColor("#009933"))
                binding.userName.hint = getString(R.string.creds_hidden_security)
                binding.userPassword.setText("")
                // With a valid saved logon the same button acts as an update, and its click
                // handling does not change.
                binding.saveButton.setText(getString(R.string.update_text))
            }
        }

        binding.saveButton.setOnClickListener { view ->

            // This will close the keyboard
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)

            try {
                val credUserName = binding.userName.text.toString()
                val credPassword = binding.userPassword.text.toString()

                // Both fields must be non-empty; for example user "a" with an empty password shows
                // the validation toast and launches nothing.
                if (credUserName.isNotEmpty() && credPassword.isNotEmpty()) {
                    launch {
                        val result = saveSystemCredentials(
                            activity,
                            credUserName,
                            credPassword,
                            backendSystem.systemName
                        )
                        // On false the fragment stays open with the typed values kept.
                        if (result) {
                            activity.supportFragmentManager.popBackStack()
                        }
                    }
                } else {
                    showToast(activity, R.string.system_login_validate)
                }
            } catch (e: NullPointerException) {
                showToast(activity, R.string.system_login_validate)
            }
        }

        binding.clearButton.setOnClickListener {
            // Only the Yes action runs clearCredentials; No just closes the dialog.
            MessageQueue.showDialogRes(
                text = R.string.dialog_clear_creds,
                positiveText = R.string.yes_text,
                positiveAction = { clearCredentials() },
                negativeText = R.string.no_text
            )
        }

        return binding.root
    }

    /**
     * Returns the launched Job; the activity is looked up when the coroutine runs and must be a
     * PrilavikActivity.
     */
    private fun clearCredentials() = launch {
        val activity = activity as PrilavikActivity
        activity.showProgress(getString(R.string.message_clear_credentials))
        val result = HttpHelper.delete("credential/" + backendSystem.systemName)
        // The progress dialog is dismissed before the result is checked, so it closes on success
        // and on failure.
        activity.dismissProgress()
        // Only HTTP 204 counts as success; a null response or any other code, such as 200, shows
        // the error toast and leaves the state unchanged.
        if (result.response?.code() == 204) {
            showToast(activity, R.string.clear_creds_success)
            // Both the local copy and SystemsDelegate are updated, so other screens see the
            // cleared state.
            backendSystem.credentialState = "NoLogonSaved"
            SystemsDelegate.updateSystem(backendSystem)
            activity.supportFragmentManager.popBackStack()
        } else {
            showToast(activity, R.string.clear_creds_error)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }
}
