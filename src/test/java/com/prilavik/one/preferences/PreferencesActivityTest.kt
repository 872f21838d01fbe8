/*
 * Exercises PreferencesActivity under Robolectric with native graphics against a SignedInBackend
 * that signIn creates and stop closes. The tests cover the rows the screen shows, the push
 * switches, the backend-system credentials, the hidden log screen, the intents for mail, the
 * browser and settings, and the clear-cache and logout dialogs. Every test calls signIn before
 * open, so the screen starts with a token and a user id in place. Server-side effects are read
 * back through SignedInBackend.get, so each UI action is checked against what the server now
 * holds. Waits go through settle, and started() skips the AuthenticateActivity intents that
 * resumes produce.
 */
package com.prilavik.one.preferences

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.activities.BrowserActivity
import com.prilavik.one.activities.ChangePasswordActivity
import com.prilavik.one.activities.LogActivity
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.common.dataaccess.UserIdStore
import com.prilavik.one.data.dal.ActionDao
import com.prilavik.one.data.dal.ApplicationDataDao
import com.prilavik.one.login.view.ui.LoginActivity
import com.prilavik.one.preferences.dataaccess.PushNotificationSettings
import com.prilavik.one.preferences.view.ui.BackendSystemsCredentialsFragment
import com.prilavik.one.preferences.view.ui.PreferencesActivity
import com.prilavik.one.profile.SignedInBackend
import com.prilavik.one.profile.SignedInBackend.Companion.settle
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SecurePreferences
import com.prilavik.one.utils.ValidationState
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

/**
 * The settings screen against the company-server stand-in, signed in as Anna (allowed to change her
 * password; push types comment and chat on, mention off; Travel signed in, Payroll saved but invalid).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreferencesActivityTest {
    /**
     * This is nullable and closed with a safe call, so a test that fails before signIn leaves
     * nothing to close.
     */
    private var backend: SignedInBackend? = null

    @After
    fun stop() {
        backend?.close()
    }

    /** Signed in as the sign-in and startup steps leave it: token, user id, tenant settings. */
    private fun signIn(): SignedInBackend = SignedInBackend("anna@example.com", "anna-pass", 1001).also {
        backend = it
        // The user id is stored apart from the token that the backend sets up, and the log and
        // change-password checks expect it.
        UserIdStore.setUserId("anna@example.com")
    }


    private fun open(): PreferencesActivity =
        Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()

    /**
     * This finds a button by its exact visible text, depth first from the window's decor view, for
     * buttons the tests reach without an id. The !! fails the test when no button matches.
     */
    private fun PreferencesActivity.button(textId: Int): Button {
        val text = getString(textId)
        fun find(v: View): Button? = when {
            v is Button && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        return find(window.decorView)!!
    }

    private fun PreferencesActivity.fragment(tag: String): Fragment? = supportFragmentManager.findFragmentByTag(tag)

    private fun PreferencesActivity.top(): Fragment? =
        supportFragmentManager.findFragmentById(R.id.preferences_activity_container)

    /**
     * Returns the server's push flags as JSON. The tests read its keys Mention, ChatMessage and
     * CommentOnMyCard.
     */
    private fun SignedInBackend.pushState(): JSONObject = get("api/v2/profile/subscribed/2")

    /** The credential state the server holds for one of the user's backend systems. */
    private fun SignedInBackend.credentialState(system: String): String {
        // first throws if the named system is not among the user's endpoints.
        val endpoints = get("api/v2/endpoint/forUser").getJSONArray("Endpoints")
        return (0 until endpoints.length()).map { endpoints.getJSONObject(it) }
            .first { it.getString("EndpointName") == system }.getString("CredentialState")
    }

    /**
     * The safe cast yields null when the latest dialog is of another kind, which lets waits poll
     * on it.
     */
    private fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    /** The next activity this one started, past the PIN screen each resume asks for (the tenant locks with a PIN). */
    private fun Activity.started(): Intent? {
        // Each call consumes intents. AuthenticateActivity entries are skipped, the first other
        // intent is returned, and null comes back once none is left.
        while (true) {
            val intent = shadowOf(this).nextStartedActivity ?: return null
            if (intent.component?.className != AuthenticateActivity::class.java.name) return intent
        }
    }

    @Test
    fun settingsShowEachRowWithThePushStateAndTheAccountsCount() {
        signIn()
        val activity = open()
        val accounts = activity.findViewById<Button>(R.id.accounts)
        // The two counted systems are Travel and Payroll, so the expected text is the title
        // followed by " (2)".
        val expected = activity.getString(R.string.pref_accounts_title) + " (2)"
        settle { accounts.text.toString() == expected }
        assertEquals(expected, accounts.text.toString())

        for (id in listOf(R.id.push_settings, R.id.change_password, R.id.manage_app_settings, R.id.contact_support,
                R.id.send_logs, R.id.licenses, R.id.privacy_policy)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertTrue(activity.button(R.string.pref_clear_cache_title).isShown)
        assertTrue(activity.button(R.string.pref_logout_title).isShown)
        assertTrue(activity.findViewById<Button>(R.id.contact_support).isEnabled)
        assertTrue(activity.findViewById<TextView>(R.id.tv_version).text.isNotBlank())

        // The push flags load separately from the screen, so the test waits until they match the
        // server's values.
        settle { PushNotificationSettings.mentionLiveData.value == false && PushNotificationSettings.chatLiveData.value == true }
        assertEquals(true, PushNotificationSettings.commentsLiveData.value)
        assertEquals(true, PushNotificationSettings.chatLiveData.value)
        assertEquals(false, PushNotificationSettings.mentionLiveData.value)
    }

    @Test
    fun pushSwitchesChangeTheSubscriptionAndReadBack() {
        val backend = signIn()
        val activity = open()
        activity.findViewById<View>(R.id.push_settings).performClick()
        // The push fragment is found by its tag, and the test waits until its view exists before
        // looking up the switches.
        settle { activity.fragment("com.prilavik.one.TAG_PUSH_FRAGMENT")?.view != null }
        val chat = activity.findViewById<Switch>(R.id.sw_push_chat)
        val mention = activity.findViewById<Switch>(R.id.push_mention)
        settle { chat.isChecked && !mention.isChecked }
        assertTrue(chat.isChecked)
        assertFalse(mention.isChecked)

        // Each click toggles a switch, and the fragment writes the change to the server. The wait
        // therefore polls the server, not the switch.
        mention.performClick()
        settle { backend.pushState().getBoolean("Mention") }
        assertTrue(backend.pushState().getBoolean("Mention"))
        chat.performClick()
        settle { !backend.pushState().getBoolean("ChatMessage") }
        assertFalse(backend.pushState().getBoolean("ChatMessage"))
        // The comment flag was not touched and must stay on.
        assertTrue(backend.pushState().getBoolean("CommentOnMyCard"))

        // Read back: a refresh shows what the server holds.
        runBlocking { PushNotificationSettings.refresh() }
        settle { PushNotificationSettings.mentionLiveData.value == true && PushNotificationSettings.chatLiveData.value == false }
        assertTrue(mention.isChecked)
        assertFalse(chat.isChecked)

        // Back pops the push fragment and leaves the activity open.
        activity.onBackPressed()
        settle { activity.fragment("com.prilavik.one.TAG_PUSH_FRAGMENT") == null }
        assertNull(activity.fragment("com.prilavik.one.TAG_PUSH_FRAGMENT"))
    }

    @Test
    fun savingCredentialsTurnsASystemValidClearingTurnsItBackAndAWrongPasswordShowsTheServersMessage() {
        val backend = signIn()
        val activity = open()
        // Waiting for the count first means the list below should fill with the two systems.
        settle { activity.findViewById<Button>(R.id.accounts).text.endsWith("(2)") }
        activity.findViewById<View>(R.id.accounts).performClick()
        var list: RecyclerView? = null
        // The list is looked up again on each poll because it does not exist until the accounts
        // screen is shown.
        settle { list = activity.findViewById(R.id.backend_systems_list); (list?.childCount ?: 0) == 2 }
        // Index 1 is the Payroll row, as the name assertion confirms, and index 0 is Travel.
        val payrollRow = list!!.getChildAt(1)
        assertEquals("Payroll", payrollRow.findViewById<TextView>(R.id.system_name).text.toString())
        assertEquals(activity.getString(R.string.creds_LogonSavedButInvalid),
            payrollRow.findViewById<TextView>(R.id.system_status).text.toString())

        payrollRow.findViewById<View>(R.id.system_chevron).performClick()
        settle { activity.top() is BackendSystemsCredentialsFragment && activity.top()?.view != null }
        activity.findViewById<EditText>(R.id.user_name).setText("anna.berg")
        activity.findViewById<EditText>(R.id.user_password).setText("wrong")
        activity.findViewById<View>(R.id.save_button).performClick()
        // The refusal text comes from the server and is shown as a toast.
        val refused = "The user name or password for Payroll is incorrect."
        settle { ShadowToast.getTextOfLatestToast()?.toString() == refused }
        assertEquals(refused, ShadowToast.getTextOfLatestToast()?.toString())
        // A refused save keeps the credentials screen open and leaves the server state unchanged.
        assertTrue(activity.top() is BackendSystemsCredentialsFragment)
        assertEquals("LogonSavedButInvalid", backend.credentialState("Payroll"))

        activity.findViewById<EditText>(R.id.user_password).setText("payroll-pass")
        activity.findViewById<View>(R.id.save_button).performClick()
        // A successful save leaves the credentials screen, so the wait ends when it is no longer
        // on top.
        settle { activity.top() !is BackendSystemsCredentialsFragment }
        assertEquals("LogonSavedAndValid", backend.credentialState("Payroll"))

        // Travel is signed in; clearing asks first, then the server forgets it.
        settle { list = activity.findViewById(R.id.backend_systems_list); (list?.childCount ?: 0) == 2 }
        list!!.getChildAt(0).findViewById<View>(R.id.system_chevron).performClick()
        settle { activity.top() is BackendSystemsCredentialsFragment && activity.top()?.view != null }
        activity.findViewById<View>(R.id.clear_button).performClick()
        settle { latestDialog()?.isShowing == true }
        // At this point the dialog is showing but not yet confirmed, so Travel is still signed in
        // on the server.
        assertEquals("LogonSavedAndValid", backend.credentialState("Travel"))
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { backend.credentialState("Travel") == "NoLogonSaved" && activity.top() !is BackendSystemsCredentialsFragment }
        assertEquals("NoLogonSaved", backend.credentialState("Travel"))
        assertEquals(activity.getString(R.string.clear_creds_success), ShadowToast.getTextOfLatestToast()?.toString())
    }

    @Test
    fun credentialsScreenWithoutItsSystemShowsAnErrorInsteadOfCrashing() {
        signIn()
        val activity = open()
        // The fragment is added without arguments, so it has no system to show.
        val fragment = BackendSystemsCredentialsFragment()
        activity.supportFragmentManager.beginTransaction().add(R.id.preferences_activity_container, fragment).commitNow()
        settle(2.0) { latestDialog()?.isShowing == true }
        assertTrue(latestDialog()!!.isShowing)
        // No view was created. The error is reported through the dialog alone, and removing the
        // fragment must still work.
        assertNull(fragment.view)
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertFalse(fragment.isAdded)
    }

    @Test
    fun threeTapsOnTheVersionOpenTheLogWhichSharesAndClears() {
        signIn()
        val activity = open()
        val version = activity.findViewById<TextView>(R.id.tv_version)
        version.performClick()
        version.performClick()
        // Two taps start nothing. The third tap opens LogActivity.
        assertNull(activity.started())
        version.performClick()
        val started = activity.started()!!
        assertEquals(LogActivity::class.java.name, started.component?.className)

        // The entry is logged before the log screen is built, so the screen's text has to contain
        // it.
        AppLog.info("Settings test: an entry for the log screen")
        val log = Robolectric.buildActivity(LogActivity::class.java, started).setup().get()
        val text = log.findViewById<TextView>(R.id.log_text)
        assertTrue(text.text.contains("Settings test: an entry for the log screen"))
        // The line for the logged-in user carries the user id percent-encoded.
        assertTrue(text.text.contains("Logged in user: anna%40example.com"))

        val share = Intent(Intent.ACTION_SEND).setType("text/html")
        // Registering an activity for ACTION_SEND with text/html lets the share intent resolve in
        // the shadow package manager.
        shadowOf(log.packageManager).addActivityIfNotPresent(ComponentName("mail", "Compose"))
        shadowOf(log.packageManager).addIntentFilterForActivity(ComponentName("mail", "Compose"),
            IntentFilter(Intent.ACTION_SEND).apply { addDataType("text/html"); addCategory(Intent.CATEGORY_DEFAULT) })
        log.findViewById<View>(R.id.header_context_action).performClick()
        val shared = log.started()!!
        assertEquals(share.action, shared.action)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Settings test: an entry for the log screen"))

        // The second header action clears the log. The reopened screen below shows that the
        // clearing lasts beyond this screen.
        log.findViewById<View>(R.id.header_optional_action).performClick()
        assertEquals("", text.text.toString())
        val reopened = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        assertFalse(reopened.findViewById<TextView>(R.id.log_text).text.contains("an entry for the log screen"))
    }

    @Test
    fun supportMailLogsLicensesPrivacyAppSettingsAndChangePasswordOpen() {
        signIn()
        val activity = open()
        // Contact support is enabled only once the screen has loaded what it needs, so the test
        // waits for that first.
        settle { activity.findViewById<Button>(R.id.contact_support).isEnabled }
        val pm = shadowOf(activity.packageManager)
        // One mail handler is registered for both the mailto view and the text/plain send, so both
        // intents below resolve.
        pm.addActivityIfNotPresent(ComponentName("mail", "Compose"))
        pm.addIntentFilterForActivity(ComponentName("mail", "Compose"),
            IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("mailto"); addCategory(Intent.CATEGORY_DEFAULT) })
        pm.addIntentFilterForActivity(ComponentName("mail", "Compose"),
            IntentFilter(Intent.ACTION_SEND).apply { addDataType("text/plain"); addCategory(Intent.CATEGORY_DEFAULT) })

        activity.findViewById<View>(R.id.contact_support).performClick()
        val mail = activity.started()!!
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertTrue(mail.dataString!!.startsWith("mailto:?to=support@example.com&subject="))

        activity.findViewById<View>(R.id.send_logs).performClick()
        val logs = activity.started()!!
        assertEquals(Intent.ACTION_SEND, logs.action)
        assertEquals("support@example.com", logs.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertTrue(logs.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Logged in user: anna%40example.com"))

        activity.findViewById<View>(R.id.licenses).performClick()
        settle(2.0) { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()

        // The privacy row opens the server's privacy page in the in-app browser; the server serves it to anyone.
        activity.findViewById<View>(R.id.privacy_policy).performClick()
        val privacy = activity.started()!!
        assertEquals(BrowserActivity::class.java.name, privacy.component?.className)
        // The page is fetched directly, without a token, and must contain the privacy text.
        assertTrue(URL(privacy.dataString).readText().contains("Privacy policy"))

        activity.findViewById<View>(R.id.manage_app_settings).performClick()
        val appSettings = activity.started()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.action)
        assertEquals("package:com.prilavik.one", appSettings.dataString)

        activity.findViewById<View>(R.id.change_password).performClick()
        val change = activity.started()!!
        assertEquals(ChangePasswordActivity::class.java.name, change.component?.className)
        val page = Robolectric.buildActivity(ChangePasswordActivity::class.java, change).setup().get()
        val url = shadowOf(page.findViewById<WebView>(R.id.change_password_web_view)).lastLoadedUrl
        assertNotNull(url)
        // baseUrl ends with a slash, as the requests built on it show, so the slash is trimmed
        // before the prefix check.
        assertTrue(url, url.startsWith(backend!!.server.baseUrl().trimEnd('/')))
        assertTrue(url, url.contains("/account/changepassword/?id=anna%40example.com"))
    }

    @Test
    fun clearCacheAndLogoutAskFirstAndThenDoIt() {
        signIn()
        val activity = open()
        // Seeding one stored application record and one queued action lets the cache clearing
        // below be seen.
        ApplicationDataDao().save("app-1", "{\"a\":1}")
        ActionDao().insert(1, "execute/method", "{}")

        activity.button(R.string.pref_clear_cache_title).performClick()
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        assertNotNull(ApplicationDataDao().load("app-1"))
        // Items: Application Data, Images, Tokens, Refresh Time.
        dialog.listView.performItemClick(null, 0, 0)
        dialog.listView.performItemClick(null, 3, 3)
        val before = System.currentTimeMillis()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { !dialog.isShowing }
        assertNull(ApplicationDataDao().load("app-1"))
        assertTrue(ActionDao().all.isEmpty())
        val refreshTime = SecurePreferences.getLong("RefreshTime", 0)
        // The refresh time is set back between one and three hours. For example, with before at
        // 20,000,000 ms the accepted range is 9,200,000 to 16,400,000.
        assertTrue(refreshTime in (before - 3 * 3600_000)..(before - 3600_000))
        // Tokens were not chosen, so the token must survive the clearing.
        assertTrue(SecurityToken.getState() != ValidationState.Empty)

        activity.button(R.string.pref_logout_title).performClick()
        // The test waits for a new dialog, different from the cache one, before reading its
        // buttons.
        settle { latestDialog()?.isShowing == true && latestDialog() !== dialog }
        // Nothing starts before the logout is confirmed.
        assertNull(activity.started())
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var login: Intent? = null
        settle { login = activity.started(); login != null }
        assertEquals(LoginActivity::class.java.name, login!!.component?.className)
        // After logout the login screen starts on a cleared task, and the token is emptied.
        assertTrue(login!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(ValidationState.Empty, SecurityToken.getState())
    }
}
