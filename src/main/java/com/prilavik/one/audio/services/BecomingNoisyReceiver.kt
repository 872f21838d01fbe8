/*
 * Pauses playback through the session's transport controls when the system reports that audio is
 * becoming noisy, for example when headphones are unplugged. It does so only while registered. The
 * registered flag makes register and unregister safe to repeat, so AudioService calls them on
 * every state change.
 */
package com.prilavik.one.audio.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat

internal class BecomingNoisyReceiver(
    private val context: Context,
    sessionToken: MediaSessionCompat.Token
) : BroadcastReceiver() {

    /**
     * Guards against registering the receiver twice or unregistering it when it is not registered;
     * the second case makes unregisterReceiver throw.
     */
    private var registered = false

    private val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    private val mediaController =
        MediaControllerCompat(context, sessionToken)

    fun register() {
        if (!registered) {
            context.registerReceiver(this, intentFilter)
            registered = true
        }
    }

    fun unregister() {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    override fun onReceive(contxt: Context, intent: Intent) {
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            mediaController.transportControls.pause()
        }
    }
}
