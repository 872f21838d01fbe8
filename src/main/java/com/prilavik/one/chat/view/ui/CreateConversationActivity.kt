/*
 * Hosts CreateConversationFragment with slide transitions. While in the foreground, it flags
 * received chat-notification broadcasts as processed through their result extras.
 */
package com.prilavik.one.chat.view.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.prilavik.one.R
import com.prilavik.one.common.view.ui.PrilavikActivity

class CreateConversationActivity : PrilavikActivity() {

    private val notificationReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // Creates the ordered broadcast's result bundle if absent and sets the processed byte,
            // which later receivers can read.
            getResultExtras(true).putByte("com.prilavik.one.EXTRA_PROCESSED", 1.toByte())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_create_conversation)
        overridePendingTransition(
            R.anim.activity_slide_in_from_right,
            R.anim.activity_slide_out_to_left
        )

        // Only on first creation; after recreation the FragmentManager restores the fragment
        // itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.create_conversation_fragment_container,
                    CreateConversationFragment()
                )
                .commit()
        }
    }

    override fun finish() {
        super.finish()
        // Plays the reverse slide once the activity finishes.
        overridePendingTransition(
            R.anim.activity_slide_in_from_left,
                R.anim.activity_slide_out_to_right
        )
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in `onPause`, so the receiver is active only while resumed.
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
