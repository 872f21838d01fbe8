/*
 * Hosts a ConversationFragment for the channel id in the launching intent, with slide transitions
 * on entry and exit. While resumed, it marks chat-notification broadcasts as processed.
 */
package com.prilavik.one.chat.view.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.prilavik.one.R
import com.prilavik.one.common.view.ui.PrilavikActivity

class ConversationActivity : PrilavikActivity() {

    private val notificationReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // `getResultExtras(true)` creates the result bundle if needed. The flag set here stays
            // with the ordered broadcast, so later receivers can read it.
            getResultExtras(true).putByte("com.prilavik.one.EXTRA_PROCESSED", 1.toByte())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_conversation)
        overridePendingTransition(
            R.anim.activity_slide_in_from_right,
            R.anim.activity_slide_out_to_left
        )

        // Skipped after recreation, because the FragmentManager restores the existing fragment;
        // adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            val channelId = intent.getLongExtra(
                "com.prilavik.one.EXTRA_CHANNEL_ID",
                -1
            )
            val conversationFragment =
                ConversationFragment.Factory.newInstance(channelId)

            supportFragmentManager.beginTransaction()
                .add(R.id.chat_fragment_container, conversationFragment).commit()
        }
    }

    override fun finish() {
        super.finish()
        // Set after `finish` so the exit plays the reverse slide.
        overridePendingTransition(
            R.anim.activity_slide_in_from_left,
            R.anim.activity_slide_out_to_right
        )
    }

    override fun onResume() {
        super.onResume()
        // Registered only between `onResume` and `onPause`, so a notification is flagged only
        // while this screen is in the foreground.
        registerReceiver(
            notificationReceiver,
            IntentFilter("com.prilavik.one.CHAT_NOTIFICATION_RECEIVED")
        )
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(notificationReceiver)
    }
}
