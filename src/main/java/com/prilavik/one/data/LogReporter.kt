/*
 * Keeps timestamped log entries in memory and renders them, after a header of app, device, user,
 * tenant, server and notification state, as plain text for a support email or as colored HTML. log
 * and clear are synchronized on this object, while both renderers first copy the list with
 * toList() and then join the copy. The header is rebuilt on every render, so it shows the state at
 * send time rather than at log time. Entries stay until clear is called.
 */
package com.prilavik.one.data

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Html
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.common.dataaccess.PushNotificationUtils
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.common.dataaccess.UserData
import com.prilavik.one.common.dataaccess.UserIdStore
import com.prilavik.one.preferences.dataaccess.PushNotificationSettings
import com.prilavik.one.utils.StringUtils
import com.prilavik.one.utils.toOnOffString
import com.prilavik.one.utils.toYesNoString
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object LogReporter {

    /**
     * Unbounded; only log adds to it and only clear empties it.
     */
    private val entries = mutableListOf<Entry>()

    @Synchronized
    fun log(level: Int, msg: String) {
        // The timestamp is formatted to a string when the entry is logged, using the default
        // locale. A new SimpleDateFormat is made per call because that class is not thread-safe.
        entries.add(
            Entry(
                level,
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().time),
                msg
            )
        )
    }

    @JvmStatic
    @Synchronized
    fun clear() {
        entries.clear()
    }

    fun sendLogs(context: Context) {

        val email = Intent(Intent.ACTION_SEND).apply {

            type = "text/plain"
            // EXTRA_EMAIL expects an array; if no support address is set, the recipient field is
            // left for the user to fill.
            TenantSettings.supportMail.value?.let { putExtra(Intent.EXTRA_EMAIL, arrayOf(it)) }

            putExtra(
                Intent.EXTRA_SUBJECT,
                context.getString(R.string.send_logs_subject, context.getString(R.string.app_name))
            )

            putExtra(
                Intent.EXTRA_TEXT,
                buildPlainText(context)
            )
        }

        // Without this check, startActivity would throw ActivityNotFoundException on a device with
        // no app that handles ACTION_SEND; a toast is shown instead.
        if (email.resolveActivity(context.packageManager) != null) context.startActivity(email)
        else Toast.makeText(context, R.string.toast_no_app_for_email, Toast.LENGTH_SHORT).show()
    }

    /**
     * lineEnd is appended to every line so the HTML variant gets explicit <br> breaks. trimMargin
     * keeps the trailing empty margin lines, so the first entry follows a blank line. The patch
     * line is filled only on API 23 and up; older devices get an empty line.
     */
    private fun buildHeader(context: Context, lineEnd: String = "") = """
        |Android ${PrilavikOne.instance.getText(R.string.app_name)} ${PrilavikOne.fullVersionName}$lineEnd
        |$lineEnd
        |Device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.PRODUCT})$lineEnd
        |OS Version: ${Build.VERSION.RELEASE} (SDK${Build.VERSION.SDK_INT})$lineEnd
        |${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            "Patch: ${Build.VERSION.SECURITY_PATCH}$lineEnd"
            } else ""
        }
        |Logged in user: ${UserIdStore.encodedUserId}$lineEnd
        |Tenant: ${UserData.companyName}$lineEnd
        |Device Locale: ${Locale.getDefault()}$lineEnd
        |Device time: ${StringUtils.dateTimeFormat.format(Calendar.getInstance().time)}$lineEnd
        |Server: ${PrilavikOne.serverBaseUrl} ${TenantSettings.serverVersion}$lineEnd
        |Tenant settings: ${TenantSettings}$lineEnd
        |Push notifications: ${notificationStatus()}$lineEnd
        |
        |$lineEnd
    """.trimMargin()

    private fun notificationStatus(): String {
        // Push can be off in the app setting and, separately, blocked by the OS, so both are
        // reported.
        val pushEnabled = PushNotificationUtils.pushEnabled.value // Push enabled in app settings
        val notificationsEnabled = NotificationManagerCompat.from(PrilavikOne.instance)
            .areNotificationsEnabled() // Notifications enabled on OS level

        val commentNotifications = PushNotificationSettings.commentsLiveData.value
        val chatNotifications = PushNotificationSettings.chatLiveData.value
        val mentionNotifications = PushNotificationSettings.mentionLiveData.value

        return "user activated in app = ${pushEnabled.toYesNoString()} / " +
                       "enabled on OS level = ${notificationsEnabled.toYesNoString()} / " +
                       "type comments = ${commentNotifications.toOnOffString()} / " +
                       "type chat = ${chatNotifications.toOnOffString()} / " +
                       "type mention = ${mentionNotifications.toOnOffString()}"
    }

    /**
     * Each entry is rendered by Entry.toString, one per line, between the header and the end
     * marker.
     */
    private fun buildPlainText(context: Context) =
        entries.toList().joinToString("\n", buildHeader(context), "\n\n--- End of logs ---")


    /**
     * Date and message are HTML-escaped before newlines become <br>, so the inserted tags are not
     * escaped themselves; the header is not escaped.
     */
    fun buildHtml(context: Context) = entries.toList().joinToString(
        "<br>", buildHeader(context, "<br>"), "<br><br>--- End of logs ---"
    ) { e ->
        val color = when (e.level) {
            Log.INFO -> "#009900"
            Log.WARN -> "#CC6600"
            Log.DEBUG -> "#003366"
            Log.ERROR -> "#CC0000"
            else -> "#000000"
        }
        "[${Html.escapeHtml(e.date)}] <font color=\"$color\">${
                Html.escapeHtml(e.message)
                            .replace("\n", "<br>")
        }</font>"

    }

    private class Entry(
        val level: Int,
        val date: String,
        val message: String
    ) {
        /**
         * A Log.WARN entry with message "x" prints as "[date] <w> x"; unmapped levels show a
         * space.
         */
        private val levelChar: Char =
            when (level) {
                Log.INFO -> 'i'
                Log.WARN -> 'w'
                Log.DEBUG -> 'd'
                Log.ERROR -> 'e'
                else -> ' '
            }

        override fun toString() = "[$date] <$levelChar> $message"

        /**
         * Entries are equal when level, date string and message all match; hashCode combines the
         * same three fields.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is Entry) return false

            if (level != other.level) return false
            if (date != other.date) return false
            if (message != other.message) return false

            return true
        }

        override fun hashCode(): Int {
            var result = level
            result = 31 * result + date.hashCode()
            result = 31 * result + message.hashCode()
            return result
        }
    }
}
