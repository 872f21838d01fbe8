/*
 * Measures how long activities other than the login screens stay on screen and sends the
 * accumulated total to a server. Resume stamps a start time, pause adds that stretch to a running
 * total in SecurePreferences, and reporting posts the total rounded up to whole seconds. The total
 * is cleared only on a 2xx response. The start stamp is shared state in this singleton, so a pause
 * counts only after a matching resume.
 */
package com.prilavik.one.common.dataaccess

import com.prilavik.one.http.HttpHelper
import com.prilavik.one.utils.SecurePreferences
import com.prilavik.one.utils.StringUtils
import com.prilavik.one.utils.AppLog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Calendar
import kotlin.math.ceil

object AppUsageReporting {
    /*
 *  Used to report to server "time spent in app"
 */
    private var resumedAtMillis: Long = 0

    /**
     * Names are matched exactly; an activity listed here neither starts nor ends a measurement.
     */
    private val exemptActivities = listOf("AuthenticateActivity",
        "LoginActivity")



    fun onActivityPaused(activityName: String) {


        if (activityName in exemptActivities) {
            return
        }

        accumulateUsage()
    }

    fun onActivityResumed(activityName: String) {
        // Login screens are skipped, so showing one never starts a measurement.
        if (activityName in exemptActivities) {
            return
        }
        resumedAtMillis = System.currentTimeMillis()
    }

    private fun accumulateUsage() {
        // Skip if no activity was shown or it was shown too briefly.
        val minimumMillisShown = 500
        // Zero means no measurement is running; resetting it below keeps one stretch from being
        // counted twice.
        if (resumedAtMillis > 0) {
            val shownDurationMillis = System.currentTimeMillis() - resumedAtMillis
            // A 400 ms stretch is dropped, while a 1200 ms stretch adds 1200 to the total.
            if (shownDurationMillis > minimumMillisShown) {
                val accumulatedEllapsedTime =
                    SecurePreferences
                        .getLong("AppUsageReporting_Total", 0)
                SecurePreferences.edit()
                    .putLong("AppUsageReporting_Total", accumulatedEllapsedTime + shownDurationMillis)
                    .apply()
            }
        }
        resumedAtMillis = 0


    }

    fun reportActivityToServer() = GlobalScope.launch {
        val ellapsedTime = SecurePreferences.getLong("AppUsageReporting_Total", 0)

        // Rounds up, so 2500 ms becomes 3 seconds and even 1 ms reports as 1 second.
        val ellapsedSeconds = ceil(ellapsedTime / 1000.0).toInt()

        if (ellapsedSeconds > 0) {

        val json = JSONObject()

        val now = Calendar.getInstance()
        json.put("TimeStamp", StringUtils.dateFormat.format(now.time))
        json.put("EllapsedSeconds", ellapsedSeconds)

        var result = HttpHelper.post("app/logsession", json, silent = true)
        // When there is no response, the code is null and falls outside the range, so the total is
        // kept and sent later with newer usage added.
        if (result.response?.code() in 200..299) {
            SecurePreferences.edit()
                .putLong("AppUsageReporting_Total", 0).apply()
            } else {
                AppLog.error(
                    "Error sending Time in App - Result: $result",
                    tag = "AppUsageReporting"
                )            }
        }

    }

    /**
     * Closing the open stretch first adds the time of the activity still on screen before the
     * total is read. The report runs in its own coroutine, so this one does not wait for the post.
     */
    fun stopAllTimersRreportActivityToServer() = GlobalScope.launch {
        accumulateUsage()
        reportActivityToServer()
    }

}
