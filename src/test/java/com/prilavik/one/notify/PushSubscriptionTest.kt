/*
 * Checks push subscription end to end against NotifyBackend's server. PushNotificationUtils
 * toggles the subscription asynchronously, so each step polls both the server's record for this
 * device and the pushEnabled live data. The record is keyed by the ANDROID_ID written in setUp.
 * The second test makes Firebase drop its instance id, runs the FirebaseListenerService that
 * Firebase asked to start, and waits for the server to hold the new token while the device stays
 * subscribed.
 */
package com.prilavik.one.notify

import android.content.Context
import android.provider.Settings
import com.google.firebase.iid.FirebaseInstanceId
import com.prilavik.one.common.dataaccess.PushNotificationUtils
import com.prilavik.one.main.CardsTestSupport.Companion.waitUntil
import com.prilavik.one.services.FirebaseListenerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Turning push on and off (un)subscribes this device at the server with its token; a new token is sent on. */
@RunWith(RobolectricTestRunner::class)
class PushSubscriptionTest {
    private lateinit var backend: NotifyBackend
    private val context = RuntimeEnvironment.getApplication()
    private val deviceId = "robolectric-device"

    @Before
    fun setUp() {
        backend = NotifyBackend()
        // device() looks the server record up by this same id, so it has to be written before any
        // toggle.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
    }

    @After
    fun tearDown() = backend.close()

    /**
     * This returns null until the device has been registered on the server, hence the safe calls
     * in the waits.
     */
    private fun device() = backend.server.pushDevice(deviceId)

    @Test
    fun turningPushOnSubscribesTheDeviceAndOffUnsubscribesIt() {
        PushNotificationUtils.togglePushNotificationsAsync(true)
        // The server write and the live-data update land separately, so the wait checks both.
        waitUntil { device()?.get("Subscribed") == true && PushNotificationUtils.pushEnabled.value == true }
        assertEquals(FirebaseInstanceId.getInstance().token, device()!!["token"])
        assertEquals("1", device()!!["deviceType"])
        assertEquals("prilavik", device()!!["brand"])

        PushNotificationUtils.togglePushNotificationsAsync(false)
        waitUntil { device()?.get("Subscribed") == false && PushNotificationUtils.pushEnabled.value == false }
    }

    @Test
    fun aNewTokenIsSentToTheServer() {
        PushNotificationUtils.togglePushNotificationsAsync(true)
        waitUntil { device()?.get("Subscribed") == true && PushNotificationUtils.pushEnabled.value == true }
        val first = device()!!["token"]

        // Firebase makes a new token and starts the app's FirebaseInstanceIdService; the host runs it.
        val app = shadowOf(context)
        // Clearing first makes nextStartedService return the service started by deleteInstanceId,
        // not an earlier one.
        app.clearStartedServices()
        FirebaseInstanceId.getInstance().deleteInstanceId()
        val started = app.nextStartedService
        assertEquals("com.google.firebase.INSTANCE_ID_EVENT", started.action)
        // This runs the service the way the host would, with flags 0 and start id 1.
        Robolectric.buildService(FirebaseListenerService::class.java, started).create().startCommand(0, 1)

        waitUntil { device()?.get("token") == FirebaseInstanceId.getInstance().token }
        // The token must both differ from the first one and keep the device subscribed.
        assertNotEquals(first, device()!!["token"])
        assertEquals(true, device()!!["Subscribed"])
    }
}
