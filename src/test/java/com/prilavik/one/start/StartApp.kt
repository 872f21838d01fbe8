package com.prilavik.one.start

import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Picture
import android.graphics.Rect
import android.hardware.fingerprint.FingerprintManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.FcmBroadcastProcessor
import com.prilavik.one.PrilavikOne
import com.prilavik.one.login.view.ui.LoginActivity
import com.prilavik.one.media.DecodingImagesMedia
import com.prilavik.one.media.PacedAudioTrack
import com.prilavik.one.media.RoutedMediaController
import com.prilavik.one.media.RoutedMediaSession
import com.prilavik.one.media.RoutedTransportControls
import org.jsoup.Jsoup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.WeakHashMap

/**
 * The start command's host program: does what the phone and its user would, and no more. It launches the
 * app from its launcher activity under Robolectric on a phone-sized screen, follows the activities the app
 * starts and finishes (handing results back), runs the main looper and its clock and draws frames, prints
 * each screen (activity, numbered visible views with ids and texts, windows over it such as dialogs and
 * popup menus, toasts), writes a PNG of it under target/screens, and takes typed commands from standard input:
 *   tap <n|id|text>, type <n|id> <text>, enter <n|id>, scroll <n|id> [up], pull <n|id>, back, home, open,
 *   offline, online, push key=value..., notifications, tap notification <n>, finger [wrong], pick <file>,
 *   link <n>, wait [seconds], signin <user> <password>, screen, quit.
 * `tap` touches the middle of the view (down and up through its window), as a finger would; `pull` drags it down.
 * The phone has a fingerprint sensor with one finger enrolled, and other apps (dialer, e-mail, browser, maps,
 * gallery, camera, a file viewer) that the app's intents resolve to; `pick` is the gallery's or the camera's
 * answer to the app's request for a picture. Permission requests are answered at once: what the manifest
 * declares is granted, as by a user who allows it.
 * The phone plays sound and routes media sessions (MediaStandIns.kt), decodes a picked picture's pixels
 * (DecodingImagesMedia.kt), and its download manager fetches what the app enqueues.
 * A WebView's page is listed with its links, which `link` follows as its engine would.
 * `signin` is the browser's part of the web sign-in, which Robolectric's WebView cannot run: it posts the
 * sign-in form to the server and hands the token to the JavaScript interface the page would call.
 * Run by start.sh, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The phone's media session service and audio output (MediaStandIns.kt) and its picture decoding
// (DecodingImagesMedia.kt), which Robolectric does not run.
@Config(qualifiers = "w360dp-h640dp-hdpi",
    shadows = [RoutedMediaSession::class, RoutedMediaController::class, RoutedTransportControls::class, PacedAudioTrack::class,
        DecodingImagesMedia::class])
class StartApp {
    /**
     * requestCode is -1 for the launcher start. A result is handed back only for a request code of
     * 0 or more.
     */
    private class Screen(val controller: ActivityController<out Activity>, val requestCode: Int)

    /**
     * Activities in the order they started; the last one is on top.
     */
    private val stack = ArrayDeque<Screen>()
    private var shot = 0
    private var lastToast: CharSequence? = null
    /**
     * The views numbered by the last show(), which runs before every prompt. `tap 3` indexes this
     * list, even after the screen has changed.
     */
    private var listed = listOf<View>()
    private val app = RuntimeEnvironment.getApplication()
    /** The home screen is shown (the home button, or the last activity left). */
    private var home = false
    /** The app's request for a picture that the gallery or camera, shown over the app, has not answered yet. */
    private var away: ShadowActivity.IntentForResult? = null
    /** The network the phone had before it went offline. */
    private var network: Network? = null
    /** How many requests the system's download manager has fetched (their ids count from 0). */
    private var downloaded = 0L
    /** The address each WebView last finished loading, as its engine reports it. */
    private val loaded = WeakHashMap<WebView, String>()
    /** The links of the page last shown in a WebView, by its address. */
    private var pageLinks: Pair<String, List<Pair<String, String>>>? = null

    @Test
    fun start() {
        // Frames come with the clock, as on the phone; unpaused, each frame moves the clock at once, so a touch's
        // seconds-long ripple ran timers (a snackbar's) out within one step.
        ShadowChoreographer.setPaused(true)
        // The providers, the fingerprint sensor and the other apps' intent filters must exist
        // before the launcher activity's onCreate.
        phone()
        open()
        settle(2.0)
        val input = System.`in`.bufferedReader()
        while (true) {
            show()
            print("> ")
            // At the end of standard input, readLine gives null and the run ends normally.
            val line = input.readLine()?.trim() ?: break
            // The limit of 2 keeps spaces in the rest: "type 4 hello world" gives "type" and "4
            // hello world". An empty line gives the command "", which only shows the screen again.
            val (command, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (command) {
                    "tap" -> if (rest.startsWith("notification ")) tapNotification(rest.substringAfter(' ').trim().toInt())
                        else find(rest)?.let { touch(it) } ?: println("no view '$rest'")
                    "type" -> rest.split(Regex("\\s+"), 2).let { (id, text) ->
                        (find(id) as? EditText)?.setText(text) ?: println("no field '$id'")
                    }
                    "scroll" -> rest.split(Regex("\\s+")).let { args ->
                        find(args[0])?.let { it.scrollBy(0, if (args.getOrNull(1) == "up") -it.height / 2 else it.height / 2) }
                            ?: println("no view '${args[0]}'")
                    }
                    "enter" -> (find(rest) as? TextView)?.let { field ->
                        // The keyboard's action key: the IME performs the field's editor action through its input connection.
                        val info = EditorInfo()
                        field.onCreateInputConnection(info)?.performEditorAction(info.imeOptions and EditorInfo.IME_MASK_ACTION)
                    } ?: println("no field '$rest'")
                    "pull" -> find(rest)?.let { pull(it) } ?: println("no view '$rest'")
                    "back" -> back()
                    "home" -> if (!home && stack.isNotEmpty()) {
                        // The activity is stopped, not destroyed; `open` restarts and resumes it.
                        stack.last().controller.pause().stop()
                        home = true
                    }
                    "open" -> open()
                    "offline", "online" -> connection(command == "online")
                    "push" -> push(rest)
                    "notifications" -> notifications().forEachIndexed { n, it ->
                        println("  [$n] ${it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
                    }
                    "finger" -> fingerprints().run {
                        if (rest == "wrong") authenticationFails() else authenticationSucceeds()
                    }
                    "pick" -> pick(File(rest))
                    "link" -> followLink(rest.toInt())
                    "wait" -> settle(rest.toDoubleOrNull() ?: 2.0)
                    "signin" -> rest.split(Regex("\\s+"), 2).let { (user, password) -> signIn(user, password) }
                    "screen", "" -> Unit
                    "quit" -> return
                    else -> println("commands: tap <n|id|text>, type <n|id> <text>, enter <n|id>, scroll <n|id> [up], pull <n|id>, back, home, open, " +
                        "offline, online, push key=value..., notifications, tap notification <n>, finger [wrong], pick <file>, link <n>, wait [s], signin <user> <password>, screen, quit")
                }
            } catch (ex: Exception) {
                // Any failure of a command, such as a missing word in a destructured split or a
                // non-number for `tap notification`, is printed, and the loop goes on.
                println("! ${ex.javaClass.simpleName}: ${ex.message}")
            }
            // Runs after every command, including `screen` and failed ones.
            settle(1.0)
        }
    }

    private fun top(): Activity = stack.last().controller.get()

    /** The phone's parts outside the app: the app's process started, a fingerprint sensor with a finger enrolled, and other apps with the intents they take. */
    private fun phone() {
        // The system creates the app's content providers as its process starts; Robolectric waits for their first use.
        for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()) {
            app.contentResolver.acquireContentProviderClient(provider.authority)?.close()
        }
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        fingerprints().run { setIsHardwareDetected(true); setDefaultFingerprints(1) }
        // Each app's activity takes the intents with these actions and data schemes (ending in ':') or types.
        val apps = mapOf(
            "com.android.dialer" to listOf(Intent.ACTION_DIAL to "tel:"),
            "com.android.email" to listOf(Intent.ACTION_SENDTO to "mailto:", Intent.ACTION_VIEW to "mailto:", Intent.ACTION_SEND to "text/*"),
            "com.android.browser" to listOf(Intent.ACTION_VIEW to "http:", Intent.ACTION_VIEW to "https:"),
            "com.android.maps" to listOf(Intent.ACTION_VIEW to "geo:"),
            "com.android.gallery" to listOf(Intent.ACTION_PICK to "image/*", Intent.ACTION_GET_CONTENT to "image/*"),
            "com.android.camera" to listOf(MediaStore.ACTION_IMAGE_CAPTURE to ""),
            "com.android.documents" to listOf(Intent.ACTION_VIEW to "*/*"),
        )
        for ((name, intents) in apps) {
            val activity = ComponentName(name, "$name.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(activity)
            for ((action, data) in intents) {
                // Implicit starts add CATEGORY_DEFAULT, and a filter without it does not match
                // them.
                val filter = IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) }
                if (data.endsWith(":")) filter.addDataScheme(data.dropLast(1)) else if (data.isNotEmpty()) filter.addDataType(data)
                shadowOf(app.packageManager).addIntentFilterForActivity(activity, filter)
            }
        }
    }

    private fun fingerprints() = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))

    /** The app's launcher icon: its task comes back to the front, or, with no activity left, the launcher activity starts. */
    private fun open() {
        if (stack.isEmpty()) {
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // Request code -1: the launcher activity returns no result.
            stack.addLast(Screen(Robolectric.buildActivity(LoginActivity::class.java, launcher).setup(), -1))
        } else if (home) {
            // When the app is in front and the stack is not empty, `open` changes nothing.
            stack.last().controller.restart().resume()
        }
        home = false
    }

    /** The back key goes to the window on top: the gallery or camera (which answer nothing), a dialog or popup, or the activity. */
    private fun back() {
        // The other app over the app takes the back key first, and answers CANCELED with no data.
        if (away != null) return answer(Activity.RESULT_CANCELED, null)
        if (home || stack.isEmpty()) return
        // The topmost window, so a dialog or popup gets the key before the activity.
        val window = roots().last()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) window.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
    }

    /** The phone's connection goes or comes back: ConnectivityManager's state, its network callbacks and its broadcast. */
    private fun connection(on: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // Nothing happens if the phone is already in that state.
        if (on == (manager.activeNetwork != null)) return
        // The network is remembered only when going offline, so `online` brings back that same
        // network.
        if (!on) network = manager.activeNetwork
        shadowOf(manager).setActiveNetworkInfo(if (on) manager.getNetworkInfo(network) else null)
        // toList() iterates over a copy, so a callback may unregister itself while it is being
        // called.
        for (callback in shadowOf(manager).networkCallbacks.toList()) if (on) callback.onAvailable(network!!) else callback.onLost(network!!)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on))
    }

    /** A data message as Play services hands it to the app, through the messaging SDK's receiver step to its FirebaseMessagingService. */
    private fun push(data: String) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .putExtra("google.message_id", "0:${System.nanoTime()}")
        // Keys are runs of non-space characters. A value runs lazily up to the next "whitespace
        // key=" or the end, so it may hold spaces: "title=Hi there body=x" gives title "Hi there"
        // and body "x".
        Regex("(\\S+)=(.*?)(?=\\s+\\S+=|$)").findAll(data).forEach { intent.putExtra(it.groupValues[1], it.groupValues[2]) }
        FcmBroadcastProcessor(app).process(intent)
    }

    private fun notifications() = app.getSystemService(NotificationManager::class.java).activeNotifications

    /** A touch on a notification in the shade: its content intent is sent, and an auto-cancel one goes away. */
    private fun tapNotification(n: Int) {
        val shown = notifications().getOrNull(n) ?: return println("no notification $n")
        shown.notification.contentIntent?.send()
        // Cancelled by the tag and id it was posted with.
        if (shown.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) app.getSystemService(NotificationManager::class.java).cancel(shown.tag, shown.id)
    }

    /** The gallery hands back the picked file; the camera writes it where the app asked and answers OK. */
    private fun pick(file: File) {
        val request = away ?: return println("no app asks for a picture")
        if (!file.isFile) return println("no file '$file'")
        // The camera writes into EXTRA_OUTPUT and answers with no data. Without EXTRA_OUTPUT, the
        // answer carries the file's URI, as the gallery's does.
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        output?.let { uri -> app.contentResolver.openOutputStream(uri)!!.use { file.inputStream().copyTo(it) } }
        answer(Activity.RESULT_OK, if (output == null) Intent().setData(Uri.fromFile(file.absoluteFile)) else null)
    }

    /** The system's answer to a permission request: what the app's manifest declares is granted (a user who allows it). */
    private fun answerPermissions(request: ShadowActivity.IntentForResult) {
        val names = request.intent.getStringArrayExtra(PERMISSIONS_NAMES)!!
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        // Only permissions the manifest declares are granted; the rest stay denied.
        shadowOf(app).grantPermissions(*names.filter { it in declared }.toTypedArray())
        // Results are in the same order as names, with PERMISSION_GRANTED equal to 0, which the
        // printout below relies on.
        val results = names.map { if (it in declared) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        println("(permissions asked: ${names.zip(results).joinToString { (name, granted) -> "$name ${if (granted == 0) "granted" else "denied"}" }})")
        // The answer carries the names and results extras under the keys the activity reads a
        // permission result from.
        shadowOf(top()).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(PERMISSIONS_NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results.toIntArray()))
    }

    /** The gallery or camera closes: the app gets its answer and comes back. */
    private fun answer(result: Int, data: Intent?) {
        val request = away!!
        // Cleared first, so a new picture request made while the result is handled is recorded by
        // follow() afterwards.
        away = null
        // The result reaches the stopped activity before restart and resume, in the order Android
        // delivers it.
        shadowOf(top()).receiveResult(request.intent, result, data)
        stack.last().controller.restart().resume()
    }

    /** Runs the main looper and its clock for a while, so work posted from background threads and timers land, and follows the activities. */
    private fun settle(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        // A do-while, so even 0 seconds runs one step.
        do {
            // Each step moves the paused looper clock 50 ms and sleeps 50 ms, keeping the looper
            // clock close to real time. settle(2.0) is at most 40 steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            follow()
            pages()
            downloads()
            // Drawing each step moves scrolls and animations on. The Picture is only a sink and is
            // not kept.
            if (!home && stack.isNotEmpty()) top().window.decorView.let { draw(Picture().beginRecording(it.width, it.height)) }
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    private fun follow() {
        while (true) {
            // Every start (from an activity or not) is logged twice, in the plain and the for-result list.
            val started = shadowOf(app).nextStartedActivityForResult ?: break
            // Drops the matching plain entry so that list does not build up.
            shadowOf(app).nextStartedActivity
            val intent = started.intent
            // A permission request adds no screen and is answered at once.
            if (intent.action == PERMISSIONS) {
                answerPermissions(started)
                continue
            }
            // An intent without a component does not start an activity here. It is only printed,
            // except a picture request with a request code, which puts the other app over this
            // one.
            val name = intent.component?.className ?: run {
                println("(intent for the system: $intent)")
                // The gallery or camera opens over the app for a picture, until `pick` or `back`.
                if (started.requestCode >= 0 && intent.action in listOf(Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT, MediaStore.ACTION_IMAGE_CAPTURE)) {
                    stack.last().controller.pause().stop()
                    away = started
                }
                continue
            }
            // At home, the top activity is already stopped. A start brings the app to the front.
            if (!home) stack.lastOrNull()?.controller?.pause()?.stop()
            home = false
            // CLEAR_TASK destroys every activity below the new one.
            if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
                while (stack.isNotEmpty()) stack.removeLast().controller.destroy()
            }
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<Activity>
            stack.addLast(Screen(Robolectric.buildActivity(cls, intent).setup(), started.requestCode))
        }
        while (true) {
            // Finishing activities are taken from the top down, one per pass, until none is left.
            val done = stack.lastOrNull { it.controller.get().isFinishing } ?: break
            // A result is handed back only by an activity that was on top and shown. One that
            // finishes below the top is destroyed and its result dropped.
            val wasTop = done === stack.last() && !home
            stack.remove(done)
            // The shadow is taken before destroy so its result can still be read afterwards.
            val finished = shadowOf(done.controller.get())
            if (wasTop) done.controller.pause().stop()
            done.controller.destroy()
            stack.lastOrNull()?.takeIf { wasTop }?.let { below ->
                if (done.requestCode >= 0) {
                    shadowOf(below.controller.get()).receiveResult(
                        done.controller.intent, finished.resultCode, finished.resultIntent
                    )
                }
                // Restarted after the result is received, as on the phone.
                below.controller.restart().resume()
            }
        }
    }

    /** The windows on the screen, bottom first: the top activity's and those it shows over it (dialogs, popup menus). */
    private fun roots(): List<View> {
        // A hidden framework class, reached by reflection.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val windows = global.javaClass.getMethod("getWindowViews").invoke(global) as List<View>
        val decor = top().window.decorView
        // The decor view is always first. Other windows follow in the order they were added, kept
        // only if shown and owned by the top activity.
        return listOf(decor) + windows.filter { it !== decor && it.isShown && owner(it.context) === top() }
    }

    /**
     * Unwraps wrappers such as a dialog's themed context down to the activity. An Activity is
     * itself a ContextWrapper, so it is where the unwrapping stops.
     */
    private fun owner(context: Context): Context =
        if (context is ContextWrapper && context !is Activity) owner(context.baseContext) else context

    /**
     * NO_ID (-1) and ids with no resource entry (thrown NotFoundException) give no name.
     */
    private fun idName(v: View): String? =
        if (v.id <= 0) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    /** The views a person sees: shown and on the screen (not scrolled or paged off it); or all of them. */
    private fun visible(root: View, all: Boolean = false): Sequence<View> = sequence {
        // A hidden or fully off-screen view hides its whole subtree.
        if (!all && (root.visibility != View.VISIBLE || !root.getGlobalVisibleRect(Rect()))) return@sequence
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(visible(root.getChildAt(i), all))
    }

    /**
     * A finger on the middle of the view's shown part: down and up, through its window like a real touch; with [pull],
     * it goes down near the top and moves down over five eighths of the view before it lifts (pull-to-refresh).
     */
    private fun touch(v: View, pull: Boolean = false) {
        val at = Rect().also { v.getGlobalVisibleRect(it) }
        val time = SystemClock.uptimeMillis()
        // Eleven points from 1/8 to 6/8 of the height, a 5/8 drag. For a 640-pixel view, that is y
        // from top+80 to top+480.
        val ys = if (pull) (0..10).map { at.top + at.height() * (1 + it / 2f) / 8f } else listOf(at.exactCenterY())
        // The last point is repeated for the up event. A tap is a down and an up at the centre.
        for ((i, y) in (ys + ys.last()).withIndex()) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; ys.size -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // One downTime and event times 50 ms apart. Sent to the root view, so the window
            // routes them as it would a real touch.
            v.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50L * i, action, at.exactCenterX(), y, 0))
        }
    }

    /**
     * Pull-to-refresh: the finger drags the list down. SwipeRefreshLayout tells its listener from View.onAnimationEnd once its
     * spinner is in place, which Robolectric's view animations never call; the host makes that call for it.
     */
    private fun pull(v: View) {
        val layout = generateSequence(v) { it.parent as? View }.firstOrNull { it is SwipeRefreshLayout } as SwipeRefreshLayout?
        val refreshing = layout?.isRefreshing
        touch(v, pull = true)
        if (layout == null || refreshing == true || !layout.isRefreshing) return
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener?)?.onRefresh()
    }

    private fun find(key: String): View? {
        // No views can be found while at home or with another app over the app.
        if (home || away != null || stack.isEmpty()) return null
        // A number always means a listing index, so a view whose text is "3" cannot be found by
        // its text.
        key.toIntOrNull()?.let { return listed.getOrNull(it) }
        val views = roots().flatMap { visible(it).toList() }
        // Lookup order: exact id name, then text equal ignoring case, then text containing the
        // key.
        return views.firstOrNull { idName(it) == key }
            ?: views.firstOrNull { (it as? TextView)?.text?.toString().equals(key, ignoreCase = true) }
            ?: views.firstOrNull { (it as? TextView)?.text?.contains(key, ignoreCase = true) == true }
    }

    private fun show() {
        if (home || stack.isEmpty()) return println("== home screen (open: the app's icon)")
        away?.let { return println("== another app, over the app for a picture: ${it.intent.action} (pick <file>, or back)") }
        val activity = top()
        println("== ${activity.javaClass.name}")
        listed = roots().flatMap { visible(it).toList() }
        for ((n, v) in listed.withIndex()) {
            // A window's root view has a non-View parent, which marks where each window after the
            // first begins.
            if (v.parent !is View && n > 0) println("  -- window")
            val id = idName(v)
            // Blank text falls back to the hint, shown in parentheses.
            val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
                ?: (v as? TextView)?.hint?.let { "($it)" }
            // Views with no id, no text and no click are still numbered but not printed, so
            // printed numbers can skip.
            if (id == null && text == null && !v.isClickable) continue
            val state = (v as? CompoundButton)?.let { if (it.isChecked) " [on]" else " [off]" } ?: ""
            println("  [$n] ${id ?: "-"} ${v.javaClass.simpleName}${text?.let { " \"$it\"" } ?: ""}$state")
        }
        for (web in webViews().filter { it.isShown && it.url != null }) {
            println("  page: ${web.url}")
            links(web).forEachIndexed { n, (text, url) -> println("    link $n: \"$text\" $url") }
        }
        // A toast is printed only when its text differs from the last one, so the same text twice
        // in a row prints once.
        ShadowToast.getTextOfLatestToast()?.let { if (it != lastToast) println("  toast: $it") }
        lastToast = ShadowToast.getTextOfLatestToast()
        val root = activity.window.decorView
        // Before layout the size is 0, and no picture is written.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            draw(Canvas(bitmap))
            // The count runs across the whole session: "07-LoginActivity.png". The picture has the
            // top activity's size, with the windows over it drawn in.
            val file = File("target/screens/%02d-%s.png".format(++shot, activity.javaClass.simpleName))
            file.parentFile.mkdirs()
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  (picture: ${file.path})")
        }
    }

    /** Draws the screen and the windows over it where the window manager puts them, as the phone does each frame (scrolls and animations move in draw). */
    private fun draw(canvas: Canvas) {
        val root = top().window.decorView
        for (window in roots()) {
            val params = window.layoutParams as WindowManager.LayoutParams
            // The dim is drawn over everything below this window before the window itself.
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb(params.dimAmount, 0f, 0f, 0f))
            }
            val at = Rect()
            // Positions the window in the screen. A centred 300×200 dialog on the 540×960 hdpi
            // screen lands at left 120, top 380.
            Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, root.width, root.height), params.x, params.y, at)
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            // The frame's time, which the window's ViewRootImpl gives its views on the phone: view animations move on.
            ReflectionHelpers.getField<Any?>(window, "mAttachInfo")?.let { ReflectionHelpers.setField(it, "mDrawingTime", SystemClock.uptimeMillis()) }
            window.draw(canvas)
            canvas.restore()
        }
    }

    private companion object {
        const val PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        const val PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    }

    /** The WebView's engine: a page the app loads finishes loading, and the app's WebViewClient is told. */
    private fun pages() {
        if (home || stack.isEmpty()) return
        for (web in webViews()) {
            val url = shadowOf(web).lastLoadedUrl ?: continue
            val client = shadowOf(web).webViewClient ?: continue
            // put returns the previous address, so the client is told only when the address
            // changes. Reloading the same address does not tell it again, and the WeakHashMap lets
            // dropped WebViews go.
            if (loaded.put(web, url) != url) client.run { onPageStarted(web, url, null); onPageFinished(web, url) }
        }
    }

    /** The top screen's WebViews (Robolectric's WebView has no size, so the listing leaves them out). */
    private fun webViews() = visible(top().window.decorView, all = true).filterIsInstance<WebView>()

    /** The links of the page a WebView shows, as its engine lays the page out (fetched with the headers the app loaded it with). */
    private fun links(web: WebView): List<Pair<String, String>> {
        val url = web.url ?: return emptyList()
        // Links are cached by address. A failed fetch or parse caches an empty list until the
        // address changes.
        if (pageLinks?.first != url) pageLinks = url to runCatching {
            Jsoup.parse(fetch(url, shadowOf(web).lastAdditionalHttpHeaders).inputStream.bufferedReader().readText(), url)
                .select("a[href]").map { it.text() to it.absUrl("href") }
        }.getOrDefault(emptyList())
        return pageLinks!!.second
    }

    /** A finger on a link of the shown page: the engine asks the app's WebViewClient, then hands a file (an attachment) to the page's download listener or loads the page. */
    private fun followLink(n: Int) {
        val web = webViews().firstOrNull { it.isShown } ?: return println("no web page shown")
        val url = links(web).getOrNull(n)?.second ?: return println("no link $n")
        // When the client returns true, the app has handled the link and nothing is loaded.
        if (shadowOf(web).webViewClient?.shouldOverrideUrlLoading(web, url) == true) return
        val connection = fetch(url, shadowOf(web).lastAdditionalHttpHeaders)
        val disposition = connection.getHeaderField("Content-Disposition")
        if (disposition?.startsWith("attachment") == true) {
            shadowOf(web).downloadListener?.onDownloadStart(url, web.settings.userAgentString, disposition,
                connection.contentType?.substringBefore(';'), connection.contentLengthLong)
        } else web.loadUrl(url)
    }

    /** The system's download manager: fetches each new request with its headers into its destination, and reports it done. */
    private fun downloads() {
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Every request enqueued since the last step is handled, ids in enqueue order.
        while (manager.requestCount > downloaded) {
            val id = downloaded++
            val request = shadowOf(manager.getRequest(id))
            val connection = fetch(request.uri.toString(), request.requestHeaders.associate { it.first to it.second })
            // With a status of 400 or more, nothing is written and the download is reported
            // failed.
            val saved = connection.responseCode < 400
            if (saved) File(request.destination.path!!).apply { parentFile!!.mkdirs() }.outputStream().use { connection.inputStream.copyTo(it) }
            request.status = if (saved) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
            println("(download ${request.uri}: ${if (saved) "saved" else "failed"})")
            // The broadcast carries the id so the app's receiver can tell which download finished.
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
    }

    /**
     * The connection is not opened yet, so callers can still set the method and the body.
     */
    private fun fetch(url: String, headers: Map<String, String>?) =
        (URL(url).openConnection() as HttpURLConnection).apply { headers?.forEach { (name, value) -> setRequestProperty(name, value) } }

    /** The browser's part of the web sign-in: post the loaded page's form, hand the token to its `external` object. */
    private fun signIn(user: String, password: String) {
        val web = webViews().firstOrNull() ?: return println("no sign-in page shown")
        val bridge = shadowOf(web).getJavascriptInterface("external") ?: return println("the page has no 'external'")
        val body = "username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
        // trimEnd keeps a single slash whether or not the base address ends in one.
        val connection = fetch(PrilavikOne.serverBaseUrl!!.trimEnd('/') + "/account/signin/token",
            mapOf("Content-Type" to "application/x-www-form-urlencoded"))
        // This must be set before the output stream is opened, since that opens the connection.
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        // An error answer is handed to the page's object too, as the page would pass it on.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        val token = stream.bufferedReader().use { it.readText() }
        // The token goes to the first method named Notify. Without one, first() throws, and the
        // command loop prints the error.
        bridge.javaClass.methods.first { it.name == "Notify" }.invoke(bridge, token)
    }
}
