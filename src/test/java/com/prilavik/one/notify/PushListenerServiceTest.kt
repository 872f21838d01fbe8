/*
 * Hands data messages straight to PushListenerService.onMessageReceived and reads back what the
 * shadow NotificationManager posted, including the intent that each notification's content
 * PendingIntent was built from. deliver creates a fresh service for each message and then idles
 * the main looper, so work the service posts has run before any assertion. Card notifications are
 * looked up with the card id as the notification id. The chat test checks that a push for an open
 * conversation posts nothing, and the last test loads the notification center first so that a push
 * has a filled list to update.
 */
package com.prilavik.one.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.main.CardsTestSupport.Companion.idle
import com.prilavik.one.main.CardsTestSupport.Companion.waitUntil
import com.prilavik.one.notificationcenter.dataaccess.NotificationCenterService
import com.prilavik.one.notificationcenter.dataaccess.NotificationCenterState
import com.prilavik.one.notify.NotifyBackend.Companion.USER
import com.prilavik.one.notify.NotifyBackend.Companion.await
import com.prilavik.one.services.PushListenerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A push data message delivered to PushListenerService, as Firebase would hand it over. */
@RunWith(RobolectricTestRunner::class)
class PushListenerServiceTest {
    private lateinit var backend: NotifyBackend
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Both are lazy, so the manager and its shadow are fetched on first use inside a test, after
     * Robolectric has set up the application.
     */
    private val notificationManager by lazy { context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    private val notifications by lazy { shadowOf(notificationManager) }

    @Before
    fun setUp() {
        backend = NotifyBackend()
    }

    @After
    fun tearDown() = backend.close()

    private fun deliver(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(PushListenerService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())
        // Running the main looper here lets notifications posted from the service's callbacks land
        // before the caller reads them.
        idle()
    }

    /**
     * savedIntent is the intent the PendingIntent was created with, which is the one a tap would
     * send.
     */
    private fun openedBy(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

    @Test
    fun aCardPushShowsANotificationThatOpensTheCard() {
        // With Screen "0" the notification opens PushActivity, as asserted below. The message with
        // Screen "1" further down opens CardDetailActivity instead.
        deliver("title" to "Canteen reopens", "body" to "Open again on Monday.", "AppId" to "News", "CardId" to "501", "Screen" to "0")
        val summary = notifications.getNotification(501)
        assertEquals("Canteen reopens", summary.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Open again on Monday.", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("com.prilavik.one.REGULAR_CHANNEL_ID", summary.channelId)
        val intent = openedBy(summary)
        assertEquals(PushActivity::class.java.name, intent.component?.className)
        assertEquals(501, intent.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", -1))
        assertEquals("News", intent.getStringExtra("com.prilavik.one.Card.EXTRA_CARD_DEFINITION_ID"))

        // This message has no title or body, only alert, and its alert text becomes the
        // notification text.
        deliver("alert" to "Your expense was approved.", "AppId" to "Expense", "CardId" to "503", "Screen" to "1")
        val detail = notifications.getNotification(503)
        assertEquals("Your expense was approved.", detail.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(CardDetailActivity::class.java.name, openedBy(detail).component?.className)
    }

    @Test
    fun aChatPushOpensTheChatUnlessAChatIsOpen() {
        // The channel id asserted below as 1 matches the last path segment of Url.
        val chatPush = arrayOf("title" to "Ben Okafor", "body" to "Are we still on?", "MessageType" to "3", "Url" to "chat/channels/1")
        deliver(*chatPush)
        // The chat notification is polled for rather than read at once.
        waitUntil { notifications.allNotifications.size == 1 }
        val chat = notifications.allNotifications[0]
        assertEquals("com.prilavik.one.CHAT_CHANNEL_ID", chat.channelId)
        val intent = openedBy(chat)
        assertEquals(ConversationActivity::class.java.name, intent.component?.className)
        assertEquals("com.prilavik.one.CHAT_NOTIFICATION_RECEIVED", intent.action)
        assertEquals(1L, intent.getLongExtra("com.prilavik.one.EXTRA_CHANNEL_ID", -1))

        // Clearing everything makes the count of 0 below reflect only the second delivery.
        notificationManager.cancelAll()
        val chatScreen = Robolectric.buildActivity(ConversationActivity::class.java,
            Intent(context, ConversationActivity::class.java).putExtra("com.prilavik.one.EXTRA_CHANNEL_ID", 1L)).setup()
        // finally destroys the conversation screen even when the assertion fails, so it cannot
        // stay open into later tests.
        try {
            deliver(*chatPush)
            // This extra idle drains any work queued after the first idle inside deliver, so a
            // late post would still be counted.
            idle()
            assertEquals(0, notifications.allNotifications.size)
        } finally {
            chatScreen.pause().stop().destroy()
        }
    }

    @Test
    fun aPushBringsItsNotificationIntoTheNotificationCenter() {
        // Loading the list first gives the response its two entries, so the push has to bring the
        // list to three.
        assertTrue(await { NotificationCenterService.getNotifications(true) })
        // The push carries only title, body and ids, and the third entry awaited below has the
        // server's subject and card id. It is therefore added on the server before the push
        // arrives.
        backend.server.addNotification(USER, "Summer party", "Sign up by Friday.", null, 505)
        deliver("title" to "Summer party", "body" to "Sign up by Friday.", "AppId" to "News", "CardId" to "505")
        // This waits until the list has grown to three. Index 0 then holds the newest entry.
        waitUntil { NotificationCenterService.response.value?.notificationCenterMessages?.size == 3 }
        assertEquals("Summer party", NotificationCenterService.response.value!!.notificationCenterMessages!![0].subject)
        assertEquals(505, NotificationCenterService.response.value!!.notificationCenterMessages!![0].cardId)
        assertEquals(true, NotificationCenterState.unread.value)
    }
}
