package com.prilavik.one.notify

import com.prilavik.one.PrilavikOne
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.main.CardsTestSupport.Companion.waitUntil
import com.prilavik.one.notify.NotifyBackend.Companion.USER
import com.prilavik.one.utils.SecurePreferences
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The time spent in the app's screens goes to the server when the app goes to the background. */
@RunWith(RobolectricTestRunner::class)
class AppUsageReportingTest {
    private lateinit var backend: NotifyBackend

    /** A screen of the app (any PrilavikActivity that is not a sign-in screen counts). */
    class SomeScreen : PrilavikActivity(), PrilavikActivity.AuthExempt

    @Before
    fun setUp() {
        backend = NotifyBackend()
        // Time other tests spent in the app's screens is not this test's.
        SecurePreferences.edit().putLong("AppUsageReporting_Total", 0).apply()
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun goingToTheBackgroundReportsTheSessionTime() {
        // The server may already hold time from earlier sessions, so only the increase is checked.
        val before = backend.server.usageSeconds(USER)
        val screen = Robolectric.buildActivity(SomeScreen::class.java).setup()
        // Real time, so the session lasts a little over 2 s.
        Thread.sleep(2100)
        screen.pause().stop().destroy()
        // What ProcessLifecycleOwner calls once the app's last screen has stopped.
        (RuntimeEnvironment.getApplication() as PrilavikOne).onAppBackgrounded()
        // The report is sent in the background.
        waitUntil { backend.server.usageSeconds(USER) > before }
        val reported = backend.server.usageSeconds(USER) - before
        // Just over 2 s of sleep, plus the setup time, comes to 2 or 3 whole seconds.
        assertTrue("reported $reported s", reported in 2..3)
    }
}
