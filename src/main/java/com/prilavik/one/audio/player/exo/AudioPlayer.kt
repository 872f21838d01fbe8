package com.prilavik.one.audio.player.exo

import android.media.AudioManager
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer

/**
 * An [ExoPlayer] that holds the audio focus while it plays: it asks for the focus before playing and
 * gives it up when paused, stopped or released. While another app holds the focus for a short time
 * it pauses (and plays on once the focus comes back), while it may duck it plays quieter, and when
 * the focus is lost for good it pauses.
 */
class AudioPlayer(
    audioAttributes: AudioAttributesCompat,
    private val audioManager: AudioManager,
    private val player: SimpleExoPlayer
) : ExoPlayer by player {

    /** Set when a short loss of focus paused playback, so the regained focus resumes it. */
    private var resumeOnFocusGain = false

    /**
     * One request object is kept because abandoning the focus needs the same request that asked
     * for it.
     */
    private val focusRequest = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
        .setAudioAttributes(audioAttributes)
        .setOnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    player.volume = 1f
                    if (resumeOnFocusGain) player.playWhenReady = true
                    resumeOnFocusGain = false
                }
                // Ducking only lowers the volume to 0.2; the GAIN branch sets it back to 1.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> player.volume = 0.2f
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    // Remembers whether it was playing; abandonFocus clears this flag, so a pause
                    // in between cancels the resume.
                    resumeOnFocusGain = player.playWhenReady
                    player.playWhenReady = false
                }
                // Goes through setPlayWhenReady, not the player, so the focus is abandoned as
                // well.
                AudioManager.AUDIOFOCUS_LOSS -> setPlayWhenReady(false)
            }
        }
        .build()

    /** Plays only once the focus is granted; pausing gives the focus back. */
    override fun setPlayWhenReady(playWhenReady: Boolean) {
        if (!playWhenReady) {
            abandonFocus()
            player.playWhenReady = false
        } else if (AudioManagerCompat.requestAudioFocus(audioManager, focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            player.playWhenReady = true
        }
    }

    override fun play() = setPlayWhenReady(true)

    override fun pause() = setPlayWhenReady(false)

    override fun stop() {
        abandonFocus()
        player.stop()
    }

    override fun release() {
        abandonFocus()
        player.release()
    }

    private fun abandonFocus() {
        resumeOnFocusGain = false
        AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest)
    }
}
