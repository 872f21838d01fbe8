package com.prilavik.one.login

import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.auth.LaunchedApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = LaunchedApp()

    @After
    fun close() = app.close()

    @Test
    fun coldStartShowsTheLoginFormWithItsFields() {
        app.launch()
        // The login form is built after launch, so the checks wait for its e-mail field.
        app.settle { app.top.findViewById<View>(R.id.email_login) != null }

        assertEquals("", app.text(R.id.email_login))
        assertTrue(app.view<View>(R.id.email_login).isShown)
        assertTrue(app.view<View>(R.id.EmailLoginButton).isShown)
        // The server field is there with the app's own server, shown once the logo is tapped four times.
        assertEquals(app.top.getString(R.string.app_baseurl), app.text(R.id.server_url))
        // The server field starts hidden.
        assertEquals(View.GONE, app.view<View>(R.id.server_url).visibility)
        // Four taps on the logo reveal the server field.
        repeat(4) { app.view<View>(R.id.logo).performClick() }
        app.settle { app.view<View>(R.id.server_url).isShown }
        assertTrue(app.text(R.id.txtPrivacyPolicy).isNotEmpty())
        // Its link is the privacy page on the server the app is set to.
        val privacy = app.view<TextView>(R.id.txtPrivacyPolicy).text as Spanned
        // The link is built from serverBaseUrl, so it follows whichever server the app is pointed
        // at.
        assertEquals(PrilavikOne.serverBaseUrl + "/media/pages/privacy", privacy.getSpans(0, privacy.length, URLSpan::class.java).single().url)
    }
}
