/*
 * Turns incoming Firebase push messages into system notifications. onMessageReceived refreshes the
 * notification center, picks the text from "body" or else "alert", parses the target screen and
 * updates the launcher badge. dispatchMessage routes chat messages (MessageType "3") through an
 * ordered broadcast so that a receiver inside the app can claim them, and otherwise builds a card
 * intent or a fallback intent. showNotification wraps the chosen intent in a PendingIntent keyed
 * by the notification id, registers the chat or card channel through createChannel on Android O
 * and later, and posts the notification.
 */
package com.prilavik.one.services

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.prilavik.one.R
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.login.view.ui.LoginActivity
import com.prilavik.one.notificationcenter.dataaccess.NotificationCenterService
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.TargetScreen
import java.util.Random

class PushListenerService : FirebaseMessagingService() {

    /**
     * The notification center is refreshed for every incoming message, even one without data.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        AppLog.info("Incoming push notification received.", tag = "PushListenerService")

        // All incoming push messages should refresh the notification center service data.
        NotificationCenterService.refresh()
        val messageData: Map<String, String>? = remoteMessage?.data

        // A message without a data map gets only the refresh above, with no notification and no
        // badge change.
        if (messageData != null) {
            AppLog.checkTag(
                "Push Notification Received: $messageData",
                tag = "PushListenerService"
            )

            //read from data
            val message = messageData["body"]
            val screenString = messageData["Screen"]
            // A missing Screen key maps to 0 before TargetScreen.parse, and a non-numeric value
            // makes toInt throw NumberFormatException.
            val screen = TargetScreen.parse(screenString?.toInt() ?: 0)
            // "body" takes precedence and "alert" is read only when body is absent. A message with
            // neither key posts no notification.
            if (message != null) {
                dispatchMessage(message, screen, messageData)
            } else {
                messageData["alert"]?.let {
                    dispatchMessage(it, screen, messageData)
                }
            }

            val badgeCount = messageData["BadgeCount"]
            // BadgeCount must parse as an integer, and a missing key leaves the launcher badge as
            // it was.
            badgeCount?.let { me.leolin.shortcutbadger.ShortcutBadger.applyCount(this@PushListenerService, it.toInt()) }
        }
    }


    private fun dispatchMessage(
        message: String,
        screen: TargetScreen,
        messageData: Map<String, String>
    ) {
        val messageType = messageData["MessageType"]
        val title = messageData["title"]

        // Only the exact string "3" takes the chat path. Any other value, or none, goes to the
        // card branch.
        if (!messageType.isNullOrEmpty() && messageType == "3") {
            // If the Url holds no numeric segment, the chat message is dropped after
            // extractChannelId logs an error.
            val channelId = extractChannelId(messageData["Url"]) ?: return

            val chatIntent = Intent("com.prilavik.one.CHAT_NOTIFICATION_RECEIVED")
            // Setting the package limits delivery of the broadcast to receivers in this app.
            chatIntent.setPackage(packageName)
            sendOrderedBroadcast(chatIntent, null,
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        val resultExtras = getResultExtras(false)
                        // This receiver runs after every other receiver in the ordered chain, so
                        // it sees their result extras. If any of them stored EXTRA_PROCESSED as 1,
                        // no notification is shown.
                        if (resultExtras != null && resultExtras.getByte("com.prilavik.one.EXTRA_PROCESSED") == 1.toByte()) {
                            return
                        }

                        val conversationIntent = Intent(
                            this@PushListenerService,
                            ConversationActivity::class.java
                        )
                        // CLEAR_TOP brings back an existing ConversationActivity by closing
                        // activities above it. The action and channel id extra tell it which
                        // conversation to show.
                        conversationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        conversationIntent.action = "com.prilavik.one.CHAT_NOTIFICATION_RECEIVED"
                        conversationIntent.putExtra("com.prilavik.one.EXTRA_CHANNEL_ID", channelId)

                        // The notification id comes from the random default, so each chat message
                        // gets its own notification. channelType 1 selects the chat channel.
                        showNotification(
                            message,
                            title,
                            conversationIntent,
                            channelType = 1
                        )
                    }
                },
                null, Activity.RESULT_OK, null, null
            )

        } else {
            val appIdString = messageData["AppId"]
            val cardIdString = messageData["CardId"]
            // When AppId or CardId is missing, the fallback notification uses the defaults: it
            // opens LoginActivity and gets a random id.
            if (!appIdString.isNullOrEmpty() &&
                !cardIdString.isNullOrEmpty()
            ) {
                // toInt throws on a non-numeric CardId, while AppId is passed on as a string.
                val cardId = cardIdString.toInt()

                // Only the details screen opens CardDetailActivity, and every other screen goes
                // through PushActivity.
                val intent = when (screen) {
                    TargetScreen.DetailsScreen -> Intent(
                        this,
                        CardDetailActivity::class.java
                    )
                    else ->
                        Intent(this, PushActivity::class.java)
                }

                // Make the action unique for every notification.
                intent.action = "$cardId${Math.random()}"
                intent.putExtra("com.prilavik.one.Card.EXTRA_CARD_DEFINITION_ID", appIdString)
                intent.putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", cardId)

                // The card id serves as both notification id and PendingIntent request code, so a
                // later push for the same card replaces the earlier notification.
                showNotification(
                    message,
                    title,
                    intent,
                    cardId
                )
            } else {
                //recovery from invalid push
                showNotification(
                    message,
                    title
                )
            }
        }
    }

    private fun extractChannelId(url: String?): Long? {
        if (url != null) {
            // Segments are scanned from the end, so the last numeric segment wins:
            // ".../channels/42/messages/7" yields 7. Empty segments from a trailing slash fail
            // toLongOrNull and are skipped.
            val urlParts = url.split("/").reversed()

            for (part in urlParts) {
                part.toLongOrNull()?.let {
                    return it
                }
            }
        }

        AppLog.error("Could not get channel Id from url $url.", tag = "PushListenerService")
        return null
    }

    /**
     * Defaults open LoginActivity with a random id on the regular (non-chat) channel.
     */
    private fun showNotification(
        message: String,
        title: String?,
        intent: Intent = Intent(this, LoginActivity::class.java),
        notificationId: Int = Random().nextInt(),
        channelType: Int = 0
    ) {
        // The request code is the notification id, so with FLAG_UPDATE_CURRENT each notification
        // keeps its own extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val icon = BitmapFactory.decodeResource(
            this.resources,
            R.mipmap.ic_launcher
        )

        val notificationManager = getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager

        // Setup a NotificationBuilder that will be the same across API levels.
        val builder = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Versions prior to Oreo, all functionality is setup at time of building the notification.
            @Suppress("DEPRECATION")
            NotificationCompat.Builder(this).setVibrate(longArrayOf(0, 100, 100, 100))
        } else {
            // Setup channel with channel Id.
            val notificationChannelId = createChannel(channelType, notificationManager)
            // On O and later, vibration comes from the channel set up in createChannel rather than
            // from the builder.
            NotificationCompat.Builder(this, notificationChannelId)
        }

        // The later setContentTitle(title) replaces the app name title, even when title is null. A
        // missing tenant color falls back to 0.
        builder.setLargeIcon(icon)
            .setSmallIcon(com.prilavik.one.R.drawable.ic_prilavik_notification)
            .setColor(
                TenantSettings.primaryColor.value ?: 0
            )

            // Title
            .setContentTitle(getString(com.prilavik.one.R.string.app_name))
            // Body
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(message)
            )
            // Specific to Android below Oreo.
            .setSound(Uri.parse("android.resource://$packageName/${com.prilavik.one.R.raw.notification}"))
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            // Specifies the intent to open when the user clicks the notification.
            .setContentIntent(pendingIntent)

        // Posting with an id that is already showing replaces that notification instead of adding
        // another.
        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * Only called if sdk is 26 or above, where notification channels exist.
     * A channel type of 1 is the chat channel, anything else the regular one.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel(
        channelType: Int,
        notificationManager: NotificationManager
    ): String {
        val channelId: String
        val channelName: String
        val description: String
        val vibrationPattern: LongArray

        when (channelType) {
            1 -> {
                channelId = "com.prilavik.one.CHAT_CHANNEL_ID"
                channelName = "Chat"
                description = "Chat notifications"
                vibrationPattern = longArrayOf(0, 100, 100, 100)
            }
            else -> {
                channelId = "com.prilavik.one.REGULAR_CHANNEL_ID"
                channelName = "Cards"
                description = "Card notifications (new cards or comments)"
                vibrationPattern = longArrayOf(0, 250, 100, 400, 100, 400, 100, 400, 100, 400)
            }
        }

        // Repeated calls with the same channel id are accepted. Android then keeps the existing
        // importance, lights and vibration and updates only the name and description, so changed
        // values here do not reach a channel that already exists.
        val notificationChannel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setDescription(description)
            enableLights(true)
            // -0x1 is 0xFFFFFFFF, opaque white, which is used when no tenant color is set.
            lightColor = TenantSettings.primaryColor.value ?: -0x1
            enableVibration(true)
            setVibrationPattern(vibrationPattern)
        }

        notificationManager.createNotificationChannel(notificationChannel)

        return channelId

    }
}
