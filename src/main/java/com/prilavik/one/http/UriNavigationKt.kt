/*
 * Activity helpers for following links and reporting the device's offset from UTC. openUrl keeps
 * links to the app's own server inside BrowserActivity. It hands every other link to whichever
 * installed app can view it, and when none can, it shows a toast and returns false.
 * getTimeZoneOffset returns the current offset from UTC in minutes, with daylight saving time
 * included.
 */
package com.prilavik.one.http

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Browser

import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.activities.BrowserActivity
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.showToast

import java.util.Date
import java.util.GregorianCalendar

fun Activity.openUrl(uri: Uri): Boolean {
    // The host match ignores case. A URI with no host never matches, so it goes to an outside app.
    val intent: Intent = if (PrilavikOne.serverHost.equals(uri.host, true)) {
        Intent(this, BrowserActivity::class.java)
    } else {
        Intent(Intent.ACTION_VIEW, uri).apply {
            putExtra(Browser.EXTRA_APPLICATION_ID, packageName)
        }.also {
            // Stops early with a toast when no installed app can view the link (the check needs the
            // link in the intent, as apps declare the schemes they view).
            if (it.resolveActivity(packageManager) == null) {
                showToast(R.string.toast_no_app_for_url)
                return false
            }
        }
    }
    // The link is set after the branch so that the in-app browser intent carries it too.
    intent.data = uri
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        AppLog.error("Error opening URL $uri", e)
        showToast(R.string.toast_no_app_for_url)
        return false
    }
    return true
}

fun getTimeZoneOffset(): Int {
    val calendar = GregorianCalendar()
    val timeZone = calendar.timeZone
    // For example, UTC+1 with daylight time in effect gives (3600000 + 3600000) / 1000 / 60 = 120
    // minutes.
    val offset = (timeZone.rawOffset + if (timeZone.inDaylightTime(Date())) timeZone.dstSavings else 0) / 1000 / 60
    AppLog.info("Calculated time zone offset to be $offset.")
    return offset
}
