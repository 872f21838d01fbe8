/*
 * Checks what happens when the app starts again after a full sign-in. The PIN unlock screen greets
 * the user, the right PIN opens the main screen, three wrong PINs return to the web sign-in
 * keeping only the user id, and signing out wipes the token, user id and PIN. Each test builds its
 * own LaunchedApp, so every case starts from a wiped install with its own server.
 */
package com.prilavik.one.auth

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.prilavik.one.R
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.auth.view.ui.AuthWebViewFragment
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.auth.view.ui.PinTouchAuthenticateFragment
import com.prilavik.one.common.dataaccess.UserIdStore
import com.prilavik.one.login.view.ui.LoginActivity
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.utils.SecurePreferences
import com.prilavik.one.utils.ValidationState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app started again with the token and PIN saved by an earlier sign-in. */
@RunWith(RobolectricTestRunner::class)
class RelaunchTest {
    private val app = LaunchedApp()

    @Before
    fun signInAndRelaunch() {
        app.signInWithPin("anna@example.com", "anna-pass", "1234")
        // The relaunch closes every screen and resets the in-process state before launching, so
        // the unlock screen is reached as on a cold start.
        app.relaunch()
        app.shown<PinTouchAuthenticateFragment>()
    }

    @After
    fun close() = app.close()

    @Test
    fun theUnlockScreenOpensAndTheRightPinUnlocks() {
        assertTrue(app.text(R.id.welcome_text).contains("Anna"))
        app.type(R.id.pin_confirm, "1234")
        // Waits only for leaving the unlock activity, so the next line tells the main screen apart
        // from any other place the PIN could lead.
        app.settle { app.top !is AuthenticateActivity }
        assertTrue(app.top is MainActivity)
    }

    @Test
    fun threeWrongPinsSendTheUserBackToSignIn() {
        repeat(3) {
            app.type(R.id.pin_confirm, "9999")
            // An emptied PIN field marks each rejected attempt as handled before the next one is
            // typed.
            app.settle { app.top.findViewById<EditText>(R.id.pin_confirm)?.text.isNullOrEmpty() }
        }
        app.shown<AuthWebViewFragment>()
        assertNull(SecurePreferences.getString("com.prilavik.one.PREF_KEY_PIN", null))
        // The user id survives, URL-encoded with "@" as "%40", unlike the full sign-out below,
        // which clears it.
        assertEquals("anna%40example.com", UserIdStore.encodedUserId)
    }

    @Test
    fun signingOutReturnsToTheLoginScreenWithTheDataWiped() {
        app.view<View>(R.id.header_context_action).performClick()
        app.dialog(app.top.getString(R.string.pintouch_auth_sighout_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        app.settle { app.top is LoginActivity && app.top.findViewById<View>(R.id.email_login) != null }
        assertEquals("", app.text(R.id.email_login))
        assertEquals(ValidationState.Empty, SecurityToken.getState())
        assertNull(UserIdStore.encodedUserId)
        assertFalse(SecurePreferences.contains("com.prilavik.one.PREF_KEY_PIN"))
    }
}
