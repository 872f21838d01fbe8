package com.prilavik.one.auth

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.prilavik.one.R
import com.prilavik.one.auth.view.ui.AuthWebViewFragment
import com.prilavik.one.auth.view.ui.PinConfirmFragment
import com.prilavik.one.auth.view.ui.PinRegistrationFragment
import com.prilavik.one.auth.view.ui.TermsFragment
import com.prilavik.one.backend.BackendServer
import com.prilavik.one.common.dataaccess.PushNotificationUtils
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.login.view.ui.LoginActivity
import com.prilavik.one.main.CardsTestSupport.Companion.finishCardWork
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.messages.AlertMessageModel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/**
 * The app as it joins itself: the company-server stand-in started in-process, the app launched from its
 * launcher activity, and the activities it starts and finishes followed as the system would.
 */
class LaunchedApp : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port. Callers read the address from baseUrl().
     */
    val server: BackendServer = BackendServer.start(0)
    /**
     * Started activities, oldest first. The last one is on top, and reading top on an empty list
     * throws.
     */
    private val screens = ArrayList<ActivityController<out Activity>>()

    init {
        // A fresh install: nothing stored by an earlier test (Robolectric keeps the app's objects between tests).
        val wiped = Authenticator.logoutUser(null)
        settle { wiped.isCompleted }
        // Activities started by earlier tests would otherwise be opened by follow().
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        newProcess()
    }

    /** What a new process starts without: the unlock already shown in this run, dialogs still queued. */
    private fun newProcess() {
        // A private static field, reached by reflection. Renaming it breaks this line.
        Authenticator::class.java.getDeclaredField("pinAuthShown").apply { isAccessible = true }.setBoolean(null, false)
        // observeForever hands over the current value at once. Registering and removing straight
        // away dismisses the dialog pending now.
        val drain = Observer<AlertMessageModel> { if (it != null) MessageQueue.dismiss(it) }
        MessageQueue.dialogs.observeForever(drain)
        MessageQueue.dialogs.removeObserver(drain)
    }

    /** The activity on top. */
    val top: Activity get() = screens.last().get()

    /** Starts the app from its launcher. */
    fun launch(): LoginActivity {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup() creates, starts and resumes the activity.
        screens.add(Robolectric.buildActivity(LoginActivity::class.java, launcher).setup())
        return top as LoginActivity
    }

    /** Closes every screen and starts the app again, as after the user left it and its process ended. */
    fun relaunch() {
        closeScreens()
        newProcess()
        launch()
    }

    /** From the launcher to the web sign-in page: the e-mail (and the server's address) typed, the login button tapped. */
    fun startSignIn(email: String): AuthWebViewFragment {
        launch()
        settle { top.findViewById<View>(R.id.email_login) != null }
        type(R.id.email_login, email)
        type(R.id.server_url, server.baseUrl().trimEnd('/'))
        view<View>(R.id.EmailLoginButton).performClick()
        return shown()
    }

    /** Accepts the terms once they are shown. */
    fun acceptTerms() {
        shown<TermsFragment>()
        settle { withText("Accept")?.isShown == true }
        withText("Accept")!!.performClick()
    }

    /** Types the four digits of a new PIN. */
    fun choosePin(pin: String) {
        shown<PinRegistrationFragment>()
        // The PIN must have at least four characters, or substring throws. One digit goes into
        // each field.
        listOf(R.id.first_digit, R.id.second_digit, R.id.third_digit, R.id.fourth_digit)
            .forEachIndexed { i, id -> type(id, pin.substring(i, i + 1)) }
    }

    /** Signs in from the launcher through terms and PIN to the main screen. */
    fun signInWithPin(user: String, password: String, pin: String) {
        signIn(startSignIn(user), user, password)
        acceptTerms()
        choosePin(pin)
        shown<PinConfirmFragment>()
        // The confirm field takes the whole PIN at once.
        type(R.id.pin_confirm, pin)
        settle { top is MainActivity }
        // Declining push notifications stores a preference, which the next line waits for.
        dialog(top.getString(R.string.dialog_push_notifications)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle { !PushNotificationUtils.hasNoPushPreference() }
    }

    /** Runs the main looper (time moving on, background requests landing) and follows the activities until done() holds. */
    fun settle(seconds: Double = 15.0, done: () -> Boolean) {
        // The deadline is in wall-clock time, while idleFor moves the looper's clock 50 ms per
        // round.
        val until = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            follow()
            if (done()) return
            if (System.currentTimeMillis() > until) throw AssertionError("timed out on ${screens.lastOrNull()?.get()}")
            // Gives background threads time to deliver before the next round.
            Thread.sleep(20)
        }
    }

    private fun follow() {
        while (true) {
            // Each started intent becomes a real activity. Intents without a component are
            // skipped.
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            val name = intent.component?.className ?: continue
            // FLAG_ACTIVITY_CLEAR_TASK closes every screen before the new one opens, as the system
            // would.
            if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
                closeScreens()
            } else {
                screens.lastOrNull()?.pause()?.stop()
            }
            @Suppress("UNCHECKED_CAST")
            screens.add(Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup())
        }
        // Finished activities are destroyed from the top, and the one below is brought back to the
        // front.
        while (screens.isNotEmpty() && top.isFinishing) {
            screens.removeAt(screens.size - 1).pause().stop().destroy()
            screens.lastOrNull()?.restart()?.resume()
        }
    }

    /** The fragment shown in the top activity's container, once it is of the given kind. */
    inline fun <reified T : Fragment> shown(): T {
        var fragment: Fragment? = null
        // Waits until the container holds a fragment of type T that has also been resumed.
        settle { fragment = (top as? FragmentActivity)?.supportFragmentManager?.findFragmentById(R.id.fragment_container); fragment is T && fragment!!.isResumed }
        return fragment as T
    }

    fun <T : View> view(id: Int): T = top.findViewById(id)

    /** The top screen's (or the dialog's) view showing the given text (as a part of its text). */
    fun withText(text: String, root: View = top.window.decorView): View? =
        ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()

    /** The dialog on show with the given text. */
    fun dialog(text: String): AlertDialog {
        var found: Dialog? = null
        // The most recent dialog that is showing and contains the text.
        settle { found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && withText(text, it.window!!.decorView) != null }; found != null }
        return found as AlertDialog
    }

    fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * The browser's part of the web sign-in, which Robolectric's WebView cannot run: posts the sign-in form
     * to the server and hands the token it answers to the JavaScript interface the page would call.
     */
    fun signIn(web: AuthWebViewFragment, user: String, password: String) {
        // Both values are URL-encoded for the form body.
        val form = "username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
        val connection = URL(server.baseUrl() + "account/signin/token").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(form.toByteArray()) }
        // The whole response body is the token handed to the page's interface.
        val token = connection.inputStream.bufferedReader().use { it.readText() }
        val page = web.requireView().findViewById<WebView>(R.id.webBrowser)
        (shadowOf(page).getJavascriptInterface("external") as AuthWebViewFragment.TokenJsInterface).Notify(token)
    }

    private fun closeScreens() {
        // Closed from the top down, each one paused, stopped and destroyed.
        while (screens.isNotEmpty()) screens.removeAt(screens.size - 1).pause().stop().destroy()
    }

    override fun close() {
        // Card work is finished while the screens and the server are still up.
        finishCardWork()
        closeScreens()
        server.stop()
    }
}
