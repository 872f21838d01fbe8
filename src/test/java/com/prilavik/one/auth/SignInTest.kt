/*
 * Drives a first sign-in from the launcher: the e-mail typed, the web sign-in page opened with it,
 * the server's token handed over, the terms accepted, and a PIN chosen and confirmed. One case
 * ends on the main screen with the PIN stored. The other shows that three confirmations that do
 * not match send the user back to choosing a PIN with nothing stored.
 */
package com.prilavik.one.auth

import android.content.Context
import android.os.Vibrator
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.auth.view.ui.PinConfirmFragment
import com.prilavik.one.auth.view.ui.PinRegistrationFragment
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.utils.SecurePreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = LaunchedApp()

    @After
    fun close() = app.close()

    @Test
    fun signInAcceptTermsAndSetPinOpenTheMainScreen() {
        val web = app.startSignIn("anna@example.com")
        assertTrue(app.top is AuthenticateActivity)
        val page = shadowOf(web.requireView().findViewById<WebView>(R.id.webBrowser)).lastLoadedUrl
        // The page address carries the e-mail URL-encoded, with "@" as "%40". The failure message
        // is the address actually loaded.
        assertTrue(page, page.startsWith(app.server.baseUrl() + "account/signin/?id=anna%40example.com"))
        app.signIn(web, "anna@example.com", "anna-pass")

        // Waits until a view with this text is shown before the terms are accepted.
        app.settle { app.withText("protect your PIN")?.isShown == true }
        app.acceptTerms()
        app.choosePin("1234")
        // The server's startup data, read again after the acceptance, no longer asks for the terms.
        assertEquals(false, TenantSettings.termsRequired.value)
        app.shown<PinConfirmFragment>()
        app.type(R.id.pin_confirm, "1234")

        app.settle { app.top is MainActivity }
        // The PIN is kept as typed, under the same key that RelaunchTest checks after its sign-out
        // and its wrong PINs.
        assertEquals("1234", SecurePreferences.getString("com.prilavik.one.PREF_KEY_PIN", null))
        assertTrue(Authenticator.isFullAuthHappened())
    }

    @Test
    fun aMismatchedConfirmationShakesAndTheThirdSendsBackToChoosingThePin() {
        app.signIn(app.startSignIn("ben@example.com"), "ben@example.com", "ben-pass")
        app.acceptTerms()
        app.choosePin("1234")
        app.shown<PinConfirmFragment>()
        val vibrator = app.top.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        repeat(3) { attempt ->
            assertTrue((app.top as AuthenticateActivity).supportFragmentManager.findFragmentById(R.id.fragment_container) is PinConfirmFragment)
            app.type(R.id.pin_confirm, "4321")
            // The shake and the vibration are asserted right after typing, with no settling, so
            // both start within the same call.
            assertNotNull("attempt $attempt shakes", app.view<View>(R.id.pin_container).animation)
            assertTrue(shadowOf(vibrator).isVibrating)
            app.settle { app.top.findViewById<TextView>(R.id.pin_confirm)?.text.isNullOrEmpty() }
        }

        app.shown<PinRegistrationFragment>()
        // After the switch the user is told why, the first digit starts empty, and no PIN has been
        // saved.
        assertEquals(app.top.getString(R.string.pin_confirm_failed), ShadowToast.getTextOfLatestToast())
        assertEquals("", app.text(R.id.first_digit))
        assertNull(SecurePreferences.getString("com.prilavik.one.PREF_KEY_PIN", null))
    }
}
