/*
 * Drives the sign-in screens inside one fragment container by swapping fragments as each reports
 * back through onFragmentResult. Startup picks the web login or the PIN/touch screen from the
 * intent extra and from whether a PIN key exists in SecurePreferences. Later steps chain web
 * login, startup data refresh, terms, PIN registration and confirmation, and an optional
 * fingerprint opt-in that waits for the runtime permission result. Successful paths end in
 * Authenticator.onFullAuthSuccess, while web login failure, refused terms and backing out end in
 * logout and finish. A Job shared by the coroutine scopes is cancelled in onDestroy.
 */
package com.prilavik.one.auth.view.ui

import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.prilavik.one.R
import com.prilavik.one.auth.Authenticator
import com.prilavik.one.auth.dataaccess.refreshStartupData
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SecurePreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Handles the UI flow of the authentication screens, including the tenant defined PIN lock.
 */
class AuthenticateActivity : PrilavikActivity(), PrilavikActivity.AuthExempt {
    
    /**
     * Parent of both scopes; cancelling it in onDestroy stops a startup-data refresh still pending
     * from onFragmentResult.
     */
    private val job = Job()
    /**
     * Main-thread scope, so code after the refresh can run fragment transactions directly.
     */
    val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Created lazily on first access in onCreate and used as the window background behind every
     * fragment.
     */
    private val fragmentBackground: BitmapDrawable by lazy { ImageUtils.createScreenSizedDrawable(this, R.drawable.pattern_blur) }

    val scope2 = CoroutineScope(Dispatchers.Default + job)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // PIN/touch authentication was requested, but PIN lock is enabled and no PIN is set yet.
        val check2FA = intent.hasExtra("com.prilavik.one.EXTRA_PIN_TOUCH_AUTH") && TenantSettings.pinLockEnabled.value == true && !isPinSet()
        // If there's no PIN/fingerprint request force auth
        val forceAuth = !intent.hasExtra("com.prilavik.one.EXTRA_PIN_TOUCH_AUTH") || check2FA

        setContentView(R.layout.activity_authenticate)

        window.setBackgroundDrawable(fragmentBackground)

        // Example: extra present, PIN lock on and no PIN stored gives check2FA true, so forceAuth
        // is true and web login shows; extra present with a PIN stored shows the PIN/touch screen.
        val fragment = if (forceAuth) AuthWebViewFragment.newInstance(true) else PinTouchAuthenticateFragment()

        // Added without a back stack entry, so it is the base screen that onBackPressed treats as
        // a back stack count of zero.
        supportFragmentManager
            .beginTransaction()
            .add(R.id.fragment_container, fragment)
            .commit()
    }

    /**
     * Replaces the current screen with PIN registration and keeps the previous one on the back
     * stack, so Back returns to it with the reverse slide animations.
     */
    private fun observeViewModels() {
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.activity_slide_in_from_right,
                R.anim.activity_slide_out_to_left,
                R.anim.activity_slide_in_from_left,
                R.anim.activity_slide_out_to_right
            )
            .replace(R.id.fragment_container, PinRegistrationFragment())
            .addToBackStack2()
            .commit()
    }

    /**
     * Shows the terms screen with no back stack entry; isLoggedIn is true after web login and
     * false on the PIN/touch path.
     */
    private fun showModeFragment(isLoggedIn: Boolean = true) {
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.activity_slide_in_from_right,
                R.anim.activity_slide_out_to_left,
                R.anim.activity_slide_in_from_left,
                R.anim.activity_slide_out_to_right
            )
            .replace(R.id.fragment_container, TermsFragment.newInstance(isLoggedIn))
            .commit()
    }

    /**
     * Each child fragment calls this when it finishes; the fragment's concrete type selects the
     * next step, and didSucceed and resultIdentifier choose within it. With the defaults, a bare
     * call counts as success with identifier 0.
     */
    fun onFragmentResult(fragment: Fragment, didSucceed: Boolean = true, resultIdentifier: Int = 0) {
        AppLog.info("${fragment.javaClass.simpleName} finished ${if (didSucceed) "" else "un"}successfully")

        when (fragment) {
            is TermsFragment -> {
                if (didSucceed) {
                    // Only a result identifier of 1, with PIN lock on and no PIN stored, leads to
                    // PIN registration; any other success completes the authentication directly.
                    if (resultIdentifier == 1 &&
                        TenantSettings.pinLockEnabled.value == true &&
                        !isPinSet()
                    ) {
                        // Request PIN registration
                        observeViewModels()
                    } else {
                        Authenticator.onFullAuthSuccess(this@AuthenticateActivity)
                    }
                } else {
                    // Refusing the terms ends the session.
                    finish()
                    Authenticator.logoutUser(this@AuthenticateActivity)
                }
            }

            is PinTouchAuthenticateFragment -> {
                if (didSucceed) {
                    // Show the terms when the tenant requires them.
                    if (TenantSettings.termsRequired.value == true) {
                        // The terms screen gets isLoggedIn = false on this path.
                        showModeFragment(false)
                    } else {
                        unobserveViewModels()
                    }
                } else {
                    // A failed PIN/touch check wipes the stored PIN and fingerprint choice, so the
                    // user must log in through the web view and, with PIN lock on, is asked to
                    // register a new PIN afterwards.
                    Authenticator.requireAuthentication(this)

                    SecurePreferences
                        .edit()
                        .remove("com.prilavik.one.PREF_KEY_PIN")
                        .remove("com.prilavik.one.PREF_KEY_FINGERPRINT_ENABLED")
                        .apply()

                    // Uses reverse-direction animations and no back stack entry, so web login
                    // replaces the PIN screen as the new base.
                    supportFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(
                            R.anim.activity_slide_in_from_left,
                            R.anim.activity_slide_out_to_right
                        )
                        .replace(R.id.fragment_container, AuthWebViewFragment.newInstance(true))
                        .commit()
                }
            }

            is PinConfirmFragment -> {
                // By avoiding checking didSucceed we force PIN to be set.
                unobserveViewModels()
            }

            is PinRegistrationFragment -> {
                // Registration always advances to confirmation regardless of didSucceed; the back
                // stack entry lets Back return to registration.
                supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(
                        R.anim.activity_slide_in_from_right,
                        R.anim.activity_slide_out_to_left,
                        R.anim.activity_slide_in_from_left,
                        R.anim.activity_slide_out_to_right
                    )
                    .replace(R.id.fragment_container, PinConfirmFragment())
                    .addToBackStack2()
                    .commit()
            }

            is FingerprintRegisterFragment -> {
                // Stores the choice either way, so the key now exists and unobserveViewModels will
                // not offer fingerprint again.
                SecurePreferences
                    .edit()
                    .putBoolean("com.prilavik.one.PREF_KEY_FINGERPRINT_ENABLED", didSucceed)
                    .apply()

                Authenticator.onFullAuthSuccess(this@AuthenticateActivity)
            }

            is AuthWebViewFragment -> {
                if (didSucceed) {
                    // The refresh finishes before the TenantSettings checks below read their
                    // values; a false result ends the session.
                    scope.launch {
                        if (refreshStartupData(false)) {
                            // Terms might be required, check that first.
                            if (TenantSettings.termsRequired.value == true) {
                                showModeFragment()
                            } else {
                                // Check if PIN lock is enabled and thus possibly needs to be set
                                if (TenantSettings.pinLockEnabled.value == true && !isPinSet()) {
                                    // You need to register your PIN first.
                                    observeViewModels()
                                } else {
                                    // There are no more actions that should be requested, done.
                                    Authenticator.onFullAuthSuccess(this@AuthenticateActivity)
                                }
                            }
                        } else {
                            finish()
                            Authenticator.logoutUser(this@AuthenticateActivity)
                        }
                    }
                } else {
                    finish()
                    Authenticator.logoutUser(this)
                }
            }
        }
    }

    /**
     * Final step after PIN/touch success or PIN confirmation. On Android M or higher with PIN lock
     * on, a device with enrolled fingerprints and no stored fingerprint choice gets the permission
     * prompt; otherwise authentication completes at once.
     */
    private fun unobserveViewModels() {
        // If Android M or higher, check for fingerprint support.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            TenantSettings.pinLockEnabled.value == true
        ) {
            val fm = FingerprintManagerCompat.from(this)
            // We only want to request permission for fingerprint support
            if (fm.isHardwareDetected &&
                fm.hasEnrolledFingerprints() &&
                !SecurePreferences.contains("com.prilavik.one.PREF_KEY_FINGERPRINT_ENABLED")
            ) {
                // 8898 is the request code matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.USE_FINGERPRINT),
                    8898
                )
                // Returning here leaves the completion to onRequestPermissionsResult or to the
                // fingerprint registration result.
                return
            }
        }

        Authenticator.onFullAuthSuccess(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 8898) {
            // An empty grantResults, as for an interrupted request, counts as denial and completes
            // authentication without fingerprint.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // No back stack entry is added, so pressing Back on this screen goes to the logout
                // branch in onBackPressed.
                supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(
                        R.anim.activity_slide_in_from_right,
                        R.anim.activity_slide_out_to_left,
                        R.anim.activity_slide_in_from_left,
                        R.anim.activity_slide_out_to_right
                    )
                    .replace(R.id.fragment_container, FingerprintRegisterFragment())
                    .commit()
            } else {
                Authenticator.onFullAuthSuccess(this)
            }
        }

        // Other request codes go straight to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun finish() {
        super.finish()
        // Applied on every finish, including the logout paths, so the screen slides out downward.
        overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_slide_out_to_bottom)
    }

    override fun onBackPressed() {
        // Back is ignored while the PIN/touch authentication screen is shown.
        if (supportFragmentManager.fragments.find { it is PinTouchAuthenticateFragment } == null) {
            // Example: from PIN registration, with one back stack entry, Back pops to the previous
            // screen, the count drops to 0 and the user is logged out; from confirmation, with two
            // entries, it returns to registration.
            super.onBackPressed()

            // Leave when the back stack is empty or the fingerprint registration is showing
            if (supportFragmentManager.backStackEntryCount == 0 || supportFragmentManager.fragments.find { it is FingerprintRegisterFragment } != null) {
                Authenticator.logoutUser(this)
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        job.cancel()
    }

    /**
     * A PIN counts as set when its key is present; the value is not read.
     */
    private fun isPinSet() = SecurePreferences.contains("com.prilavik.one.PREF_KEY_PIN")

    /**
     * Adds an unnamed back stack entry.
     */
    private fun FragmentTransaction.addToBackStack2() = this.addToBackStack(null)

    companion object
}
