package com.prilavik.one.start

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Picture
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.login.view.ui.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/**
 * The start command's host program: does what the phone and its user would, and no more. It launches the
 * app from its launcher activity under Robolectric on a phone-sized screen, follows the activities the app
 * starts and finishes (handing results back), runs the main looper and its clock and draws frames, prints
 * each screen (activity, numbered visible views with ids and texts, windows over it such as dialogs and
 * popup menus, toasts), writes a PNG of it under target/screens, and takes typed commands from standard input:
 *   tap <n|id|text>, type <n|id> <text>, scroll <n|id> [up], back, wait [seconds], signin <user> <password>,
 *   screen, quit.
 * `tap` touches the middle of the view (down and up through its window), as a finger would.
 * `signin` is the browser's part of the web sign-in, which Robolectric's WebView cannot run: it posts the
 * sign-in form to the server and hands the token to the JavaScript interface the page would call.
 * Run by start.sh, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
class StartApp {
    private class Screen(val controller: ActivityController<out Activity>, val requestCode: Int)

    private val stack = ArrayDeque<Screen>()
    private var shot = 0
    private var lastToast: CharSequence? = null
    private var listed = listOf<View>()

    @Test
    fun start() {
        // Frames come with the clock, as on the phone; unpaused, each frame moves the clock at once, so a touch's
        // seconds-long ripple ran timers (a snackbar's) out within one step.
        ShadowChoreographer.setPaused(true)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        stack.addLast(Screen(Robolectric.buildActivity(LoginActivity::class.java, launcher).setup(), -1))
        settle(2.0)
        val input = System.`in`.bufferedReader()
        while (stack.isNotEmpty()) {
            show()
            print("> ")
            val line = input.readLine()?.trim() ?: break
            val (command, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (command) {
                    "tap" -> find(rest)?.let { touch(it) } ?: println("no view '$rest'")
                    "type" -> rest.split(Regex("\\s+"), 2).let { (id, text) ->
                        (find(id) as? EditText)?.setText(text) ?: println("no field '$id'")
                    }
                    "scroll" -> rest.split(Regex("\\s+")).let { args ->
                        find(args[0])?.let { it.scrollBy(0, if (args.getOrNull(1) == "up") -it.height / 2 else it.height / 2) }
                            ?: println("no view '${args[0]}'")
                    }
                    "back" -> top().onBackPressed()
                    "wait" -> settle(rest.toDoubleOrNull() ?: 2.0)
                    "signin" -> rest.split(Regex("\\s+"), 2).let { (user, password) -> signIn(user, password) }
                    "screen", "" -> Unit
                    "quit" -> return
                    else -> println("commands: tap <n|id|text>, type <n|id> <text>, scroll <n|id> [up], back, wait [s], signin <user> <password>, screen, quit")
                }
            } catch (ex: Exception) {
                println("! ${ex.javaClass.simpleName}: ${ex.message}")
            }
            settle(1.0)
        }
    }

    private fun top(): Activity = stack.last().controller.get()

    /** Runs the main looper and its clock for a while, so work posted from background threads and timers land, and follows the activities. */
    private fun settle(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            follow()
            if (stack.isNotEmpty()) top().window.decorView.let { draw(Picture().beginRecording(it.width, it.height)) }
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end && stack.isNotEmpty())
    }

    private fun follow() {
        while (stack.isNotEmpty()) {
            // Every start (from an activity or not) is logged twice, in the plain and the for-result list.
            val started = shadowOf(top()).nextStartedActivityForResult ?: break
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            val intent = started.intent
            val name = intent.component?.className ?: run { println("(intent for the system: $intent)"); continue }
            stack.last().controller.pause().stop()
            if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
                while (stack.isNotEmpty()) stack.removeLast().controller.destroy()
            }
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<Activity>
            stack.addLast(Screen(Robolectric.buildActivity(cls, intent).setup(), started.requestCode))
        }
        while (true) {
            val done = stack.lastOrNull { it.controller.get().isFinishing } ?: break
            val wasTop = done === stack.last()
            stack.remove(done)
            val finished = shadowOf(done.controller.get())
            if (wasTop) done.controller.pause().stop()
            done.controller.destroy()
            stack.lastOrNull()?.takeIf { wasTop }?.let { below ->
                if (done.requestCode >= 0) {
                    shadowOf(below.controller.get()).receiveResult(
                        done.controller.intent, finished.resultCode, finished.resultIntent
                    )
                }
                below.controller.restart().resume()
            }
        }
    }

    /** The windows on the screen, bottom first: the top activity's and those it shows over it (dialogs, popup menus). */
    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val windows = global.javaClass.getMethod("getWindowViews").invoke(global) as List<View>
        val decor = top().window.decorView
        return listOf(decor) + windows.filter { it !== decor && it.isShown && owner(it.context) === top() }
    }

    private fun owner(context: Context): Context =
        if (context is ContextWrapper && context !is Activity) owner(context.baseContext) else context

    private fun idName(v: View): String? =
        if (v.id <= 0) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    /** The views a person sees: shown and on the screen (not scrolled or paged off it); or all of them. */
    private fun visible(root: View, all: Boolean = false): Sequence<View> = sequence {
        if (!all && (root.visibility != View.VISIBLE || !root.getGlobalVisibleRect(Rect()))) return@sequence
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(visible(root.getChildAt(i), all))
    }

    /** A finger on the middle of the view's shown part: down and up, through its window like a real touch. */
    private fun touch(v: View) {
        val at = Rect().also { v.getGlobalVisibleRect(it) }
        val time = SystemClock.uptimeMillis()
        for ((action, t) in listOf(MotionEvent.ACTION_DOWN to time, MotionEvent.ACTION_UP to time + 50)) {
            v.rootView.dispatchTouchEvent(MotionEvent.obtain(time, t, action, at.exactCenterX(), at.exactCenterY(), 0))
        }
    }

    private fun find(key: String): View? {
        key.toIntOrNull()?.let { return listed.getOrNull(it) }
        val views = roots().flatMap { visible(it).toList() }
        return views.firstOrNull { idName(it) == key }
            ?: views.firstOrNull { (it as? TextView)?.text?.toString().equals(key, ignoreCase = true) }
            ?: views.firstOrNull { (it as? TextView)?.text?.contains(key, ignoreCase = true) == true }
    }

    private fun show() {
        if (stack.isEmpty()) return
        val activity = top()
        println("== ${activity.javaClass.name}")
        listed = roots().flatMap { visible(it).toList() }
        for ((n, v) in listed.withIndex()) {
            if (v.parent !is View && n > 0) println("  -- window")
            val id = idName(v)
            val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
                ?: (v as? TextView)?.hint?.let { "($it)" }
            if (id == null && text == null) continue
            val state = (v as? CompoundButton)?.let { if (it.isChecked) " [on]" else " [off]" } ?: ""
            println("  [$n] ${id ?: "-"} ${v.javaClass.simpleName}${text?.let { " \"$it\"" } ?: ""}$state")
        }
        ShadowToast.getTextOfLatestToast()?.let { if (it != lastToast) println("  toast: $it") }
        lastToast = ShadowToast.getTextOfLatestToast()
        val root = activity.window.decorView
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            draw(Canvas(bitmap))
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
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb(params.dimAmount, 0f, 0f, 0f))
            }
            val at = Rect()
            Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, root.width, root.height), params.x, params.y, at)
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
    }

    /** The browser's part of the web sign-in: the page has loaded; post its form, hand the token to its `external` object. */
    private fun signIn(user: String, password: String) {
        val web = visible(top().window.decorView, all = true).filterIsInstance<WebView>().firstOrNull()
            ?: return println("no sign-in page shown")
        val bridge = shadowOf(web).getJavascriptInterface("external") ?: return println("the page has no 'external'")
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        val url = URL(PrilavikOne.serverBaseUrl!!.trimEnd('/') + "/account/signin/token")
        val body = "username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(body.toByteArray()) }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        val token = stream.bufferedReader().use { it.readText() }
        bridge.javaClass.methods.first { it.name == "Notify" }.invoke(bridge, token)
    }
}
