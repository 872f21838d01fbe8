package com.prilavik.one.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The start command's host program: does what the phone and its user would, and no more. It launches the
 * app from its launcher activity under Robolectric, follows the activities the app starts and finishes,
 * prints each screen (activity, visible views' ids and texts, dialogs, toasts), writes a PNG of it under
 * target/screens, and takes typed commands from standard input:
 *   tap <id|text>, type <id> <text>, back, wait [seconds], signin <user> <password>, screen, quit.
 * `signin` is the browser's part of the web sign-in, which Robolectric's WebView cannot run: it posts the
 * sign-in form to the server and hands the token to the JavaScript interface the page would call.
 * Run by start.sh, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private class Screen(val controller: ActivityController<out Activity>, val requestCode: Int)

    private val stack = ArrayDeque<Screen>()
    private var shot = 0
    private var lastToast: CharSequence? = null

    @Test
    fun start() {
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
                    "tap" -> find(rest)?.performClick() ?: println("no view '$rest'")
                    "type" -> rest.split(Regex("\\s+"), 2).let { (id, text) ->
                        (find(id) as? EditText)?.setText(text) ?: println("no field '$id'")
                    }
                    "back" -> top().onBackPressed()
                    "wait" -> settle(rest.toDoubleOrNull() ?: 2.0)
                    "signin" -> rest.split(Regex("\\s+"), 2).let { (user, password) -> signIn(user, password) }
                    "screen", "" -> Unit
                    "quit" -> return
                    else -> println("commands: tap <id|text>, type <id> <text>, back, wait [s], signin <user> <password>, screen, quit")
                }
            } catch (ex: Exception) {
                println("! ${ex.javaClass.simpleName}: ${ex.message}")
            }
            settle(1.0)
        }
    }

    private fun top(): Activity = stack.last().controller.get()

    /** Runs the main looper for a while, so work posted from background threads lands, and follows the activities. */
    private fun settle(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            shadowOf(Looper.getMainLooper()).idle()
            follow()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end && stack.isNotEmpty())
    }

    private fun follow() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val forResult = stack.lastOrNull()?.let { shadowOf(it.controller.get()).nextStartedActivityForResult }
            val intent = forResult?.intent ?: shadowOf(app).nextStartedActivity ?: break
            val name = intent.component?.className ?: run { println("(intent for the system: $intent)"); continue }
            if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
                while (stack.isNotEmpty()) stack.removeLast().controller.pause().stop().destroy()
            } else {
                stack.lastOrNull()?.controller?.pause()?.stop()
            }
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<Activity>
            stack.addLast(Screen(Robolectric.buildActivity(cls, intent).setup(), forResult?.requestCode ?: -1))
        }
        while (stack.isNotEmpty() && top().isFinishing) {
            val done = stack.removeLast()
            val finished = shadowOf(done.controller.get())
            done.controller.pause().stop().destroy()
            stack.lastOrNull()?.let { below ->
                if (done.requestCode >= 0) {
                    shadowOf(below.controller.get()).receiveResult(
                        done.controller.intent, finished.resultCode, finished.resultIntent
                    )
                }
                below.controller.restart().resume()
            }
        }
    }

    private fun roots(): List<View> {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        return listOfNotNull(top().window.decorView, dialog?.window?.decorView)
    }

    private fun idName(v: View): String? =
        if (v.id == View.NO_ID) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    private fun visible(root: View): Sequence<View> = sequence {
        if (root.visibility != View.VISIBLE) return@sequence
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(visible(root.getChildAt(i)))
    }

    private fun find(key: String): View? {
        val views = roots().flatMap { visible(it).toList() }
        return views.firstOrNull { idName(it) == key }
            ?: views.firstOrNull { (it as? TextView)?.text?.toString().equals(key, ignoreCase = true) }
            ?: views.firstOrNull { (it as? TextView)?.text?.contains(key, ignoreCase = true) == true }
    }

    private fun show() {
        if (stack.isEmpty()) return
        val activity = top()
        println("== ${activity.javaClass.name}")
        for (root in roots()) {
            for (v in visible(root)) {
                val id = idName(v)
                val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
                    ?: (v as? TextView)?.hint?.let { "($it)" }
                if (id == null && text == null) continue
                val state = (v as? CompoundButton)?.let { if (it.isChecked) " [on]" else " [off]" } ?: ""
                println("  ${id ?: "-"} ${v.javaClass.simpleName}${text?.let { " \"$it\"" } ?: ""}$state")
            }
        }
        ShadowToast.getTextOfLatestToast()?.let { if (it != lastToast) println("  toast: $it") }
        lastToast = ShadowToast.getTextOfLatestToast()
        val root = activity.window.decorView
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screens/%02d-%s.png".format(++shot, activity.javaClass.simpleName))
            file.parentFile.mkdirs()
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  (picture: ${file.path})")
        }
    }

    /** The browser's part of the web sign-in: post the form, hand the token to the page's `external` object. */
    private fun signIn(user: String, password: String) {
        val web = roots().flatMap { visible(it).toList() }.filterIsInstance<WebView>().firstOrNull()
            ?: return println("no sign-in page shown")
        val bridge = shadowOf(web).getJavascriptInterface("external") ?: return println("the page has no 'external'")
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
