package com.prilavik.one.common.dataaccess

import com.prilavik.one.http.HttpHelper
import com.prilavik.one.utils.SecurePreferences
import com.prilavik.one.utils.StringUtils
import com.prilavik.one.utils.error
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Calendar
import kotlin.math.ceil

object AppUsageReporting {
    /*
 *  Used to report to server "time spent in app"
 */
    private var pausedAtMillis: Long = 0

    private val exemptActivities = listOf("AuthenticateActivity",
        "LoginActivity")



    fun onActivityPaused(activityName: String) {


        // Login screens are skipped, so a pause there never starts a measurement.
        if (activityName in exemptActivities) {
            return
        }

        pausedAtMillis = System.currentTimeMillis()
    }

    fun onActivityResumed(activityName: String) {
        if (activityName in exemptActivities) {
            return
        }
        accumulateUsage()
    }

    private fun accumulateUsage() {
        // Skip if there was no pause or the pause was too short.
        val minimumMillisPaused = 500
        // Zero means no pause is pending; resetting it below keeps one pause from being counted
        // twice.
        if (pausedAtMillis > 0) {
            // The stored total counts time spent paused, not time with an activity shown.
            val pauseDurationMillis = System.currentTimeMillis() - pausedAtMillis
            if (pauseDurationMillis > minimumMillisPaused) {
                val accumulatedEllapsedTime =
                    SecurePreferences
                        .getLong("AppUsageReporting_Total", 0)
                SecurePreferences.edit()
                    .putLong("AppUsageReporting_Total", accumulatedEllapsedTime + pauseDurationMillis)
                    .apply()
            }
        }
        pausedAtMillis = 0


    }

    fun reportActivityToServer() = GlobalScope.launch {
        val ellapsedTime = SecurePreferences.getLong("AppUsageReporting_Total", 0)

        // Rounded up, so 1001 ms reports as 2 seconds; a total of 0 sends nothing.
        val ellapsedSeconds = ceil(ellapsedTime / 1000.0).toInt()

        if (ellapsedSeconds > 0) {

        val json = JSONObject()

        val now = Calendar.getInstance()
        json.put("TimeStamp", StringUtils.dateFormat.format(now.time))
        json.put("EllapsedSeconds", ellapsedSeconds)

        var result = HttpHelper.post("app/logsession ", json, background = true)
        // The total is cleared only after a 2xx reply; on failure it stays and the next report
        // includes it.
        if (result.response?.code() in 200..299) {
            SecurePreferences.edit()
                .putLong("AppUsageReporting_Total", 0).apply()
            } else {
                error(
                    "Error sending Time in App - Result: $result",
                    tag = "AppUsageReporting"
                )            }
        }

    }

    /**
     * The accumulate runs before the report is launched, so a pending pause is included in the
     * total sent.
     */
    fun stopAllTimersRreportActivityToServer() = GlobalScope.launch {
        accumulateUsage()
        reportActivityToServer()
    }

}
