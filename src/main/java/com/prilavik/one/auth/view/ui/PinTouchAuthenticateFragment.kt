/*
 * Runs the returning-user unlock screen, which offers PIN entry from the parent fragment plus
 * optional fingerprint unlock, sign-out and a forgot-PIN route. onViewCreated builds the
 * fingerprint helper only when the device and a stored preference allow it, and wires the buttons.
 * The helper calls back into onFingerprintListening, which sets the shared isLocked flag, and into
 * onFingerprintStatus. isLocked decides whether viewModelOf starts a scan and shows the scan
 * dialog. Every outcome is reported to AuthenticateActivity through onFragmentResult.
 */
package com.prilavik.one.auth.view.ui

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.pro100svitlo.fingerprintAuthHelper.FahListener
import com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper
import com.prilavik.one.R
import com.prilavik.one.auth.Authenticator
import com.prilavik.one.common.dataaccess.UserData
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SecurePreferences
import com.prilavik.one.utils.showToast
import kotlinx.android.synthetic.main.fragment_pin_touch_authenticate.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Suppress("HasPlatformType")
class PinTouchAuthenticateFragment : PinConfirmFragment(), FahListener {
    /**
     * Stays null unless hardware is present, a fingerprint is enrolled and the fingerprint
     * preference is true; each lifecycle hook below uses ?. so a null helper turns them into
     * no-ops.
     */
    private var fingerprintHelper: FingerprintAuthHelper? = null
    /**
     * Built on the first scan request and reused after that; it is dismissed, not cleared, so
     * later scans call show() on the same dialog.
     */
    private var fingerprintDialog: AlertDialog? = null
    override val layoutId = R.layout.fragment_pin_touch_authenticate
    /**
     * Updated only by onFingerprintListening; while it is true, scan requests from the icon or the
     * delayed start are ignored.
     */
    private var isLocked = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity as AuthenticateActivity?
        if (activity != null) {
            // The preference defaults to false, so fingerprint unlock stays off until that key has
            // been stored as true.
            val fpHelper: FingerprintAuthHelper? = FingerprintManagerCompat.from(activity).let { fm ->
                if (fm.isHardwareDetected && fm.hasEnrolledFingerprints() && SecurePreferences.getBoolean("com.prilavik.one.PREF_KEY_FINGERPRINT_ENABLED", false)) {
                    FingerprintAuthHelper.Builder(activity, this).build()
                } else {
                    null
                }
            }
            fingerprintHelper = fpHelper

            UserData.registerProfileImageView(profile_image)
            // Sign-out first asks for confirmation; join() waits for the logout job to finish
            // before the activity is closed.
            toolbar.setContextAction(VectorDrawableCompat.create(resources, R.drawable.sign_out, activity.theme), View.OnClickListener {
                MessageQueue.showDialogRes(title = R.string.pintouch_auth_sighout_title,
                        positiveText = R.string.yes_text, positiveAction = {
                    activity.scope.launch(Dispatchers.Main) {
                        Authenticator.logoutUser(activity).join()
                        activity.finish()
                    }
                }, negativeText = R.string.cancel_text)
            })
            welcome_text.text = getString(R.string.pin_touch_welcome_back, UserData.firstName)
            // The helper's own checks must also pass, canListen included; otherwise the touch icon
            // stays hidden and no scan starts.
            if (fpHelper != null && fpHelper.isHardwareEnable() && fpHelper.isFingerprintEnrolled() && fpHelper.canListen()) {
                val touchIcon = touch_icon
                touchIcon.visibility = View.VISIBLE
                touchIcon.setOnClickListener {
                    viewModelOf(fpHelper)
                }
                // Starts a scan automatically 200 ms after layout; tapping the icon asks for a
                // scan again, for example after the user cancels the dialog.
                view.postDelayed({
                    viewModelOf(fpHelper)
                }, 200)
            }

            // Forgot PIN reports a false result and does not start any scan.
            forgot_pin.setOnClickListener {
                activity.onFragmentResult(this, false)
            }
        }
    }


    /**
     * Shows the lockout toast, then reports a false result, so the activity leaves this screen.
     */
    override fun handleConfirmFailed() {
        val activity = activity as AuthenticateActivity?
        activity?.let {
            it.showToast("Entered incorrect pin too often. Please re-authenticate.")
            it.onFragmentResult(this, false)
        }
    }

    override fun onPause() {
        super.onPause()

        // Stops the scan and hides the dialog so that neither stays open while the fragment is
        // paused.
        fingerprintHelper?.stopListening()
        fingerprintDialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()

        // Resuming clears the helper's timeout but does not restart scanning; a new scan begins
        // only when the icon is tapped.
        fingerprintHelper?.cleanTimeOut()
        fingerprintDialog?.dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fingerprintHelper?.onSaveInstanceState(outState)
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        if (bundle != null) {
            // The helper is created in onViewCreated, which runs before this hook, so its saved
            // state can be restored here.
            fingerprintHelper?.onRestoreInstanceState(bundle)
        }
    }

    override fun onFingerprintListening(locked: Boolean, timeRemaining: Long) {
        // The lock state comes from the remaining time, not the locked argument. For example,
        // 95000 ms sets isLocked, shows "1:35" and tints the icon red.
        isLocked = timeRemaining > 0

        val lockedText = touch_locked_text
        if (isLocked) {
            lockedText.visibility = View.VISIBLE
            lockedText.text = formatLockoutTime(timeRemaining)
        } else {
            lockedText.visibility = View.GONE
        }

        val touchIcon = touch_icon
        if (isLocked) {
            touchIcon.setColorFilter(0xFFCC0000.toInt(), PorterDuff.Mode.SRC_ATOP)
        } else {
            touchIcon.clearColorFilter()
        }
    }

    /**
     * Despite its name, this starts a fingerprint scan. If the scan fails with a
     * SecurityException, it shows a toast and returns before the keyboard is hidden or any dialog
     * appears.
     */
    private fun viewModelOf(h: FingerprintAuthHelper) {
        if (!isLocked) {
            try {
                h.startListening()
            } catch (ex: SecurityException) {
                AppLog.error("Unable to use fingerprint authentication.", ex)
                activity?.let {
                    it.showToast(R.string.fingerprint_error)
                }
                return
            }

            setKeyboardVisible(false)

            val dialog = fingerprintDialog
            if (dialog == null) {
                val activity = activity ?: return
                // The dialog is not cancelable, so its Cancel button is the only way out; Cancel
                // stops the scan and shows the keyboard again.
                fingerprintDialog = AlertDialog.Builder(activity)
                        .setView(R.layout.fingerprint_dialog)
                        .setNegativeButton(R.string.cancel_text) { view, _ ->
                            view.dismiss()
                            h.stopListening()
                            setKeyboardVisible(true)
                        }
                        .setCancelable(false)
                        .show()
            } else {
                dialog.show()
            }
        }
    }

    override fun onFingerprintStatus(success: Boolean, code: Int, text: CharSequence?) {
        // On success, the dialog closes and the default result goes to the activity; the cast
        // assumes the fragment is still attached.
        if (success) {
            fingerprintDialog?.dismiss()
            (activity as AuthenticateActivity).onFragmentResult(this)
        } else if (code == 207) {
            fingerprintDialog?.dismiss()
        }
    }

    /**
     * Minutes are not padded and seconds are, so 65000 ms gives "1:05" and 600000 ms gives
     * "10:00".
     */
    private fun formatLockoutTime(timeRemaining: Long): String = "${getMinutes(timeRemaining)}:${getSeconds(timeRemaining)}"

    private fun getMinutes(timeRemaining: Long): String = "${(timeRemaining / 60000).toInt()}"

    private fun getSeconds(timeRemaining: Long): String {
        // The remainder drops whole minutes and the division drops leftover milliseconds, so 61999
        // ms gives 1 and is shown as "01".
        val seconds: Int = ((timeRemaining % 60000) / 1000).toInt()
        return if (seconds < 10) "0$seconds" else "$seconds"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
