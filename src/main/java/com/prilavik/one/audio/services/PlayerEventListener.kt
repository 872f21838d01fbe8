/*
 * Stops and rewinds the player when a track reaches its end, so a finished track waits, paused, at
 * its start. Every other player callback does nothing.
 */
package com.prilavik.one.audio.services

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.prilavik.one.audio.player.exo.AudioPlayer

class PlayerEventListener(
    private val audioPlayer: AudioPlayer
) : Player.EventListener {

    override fun onLoadingChanged(isLoading: Boolean) { }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

        // playWhenReady is cleared before the seek. With playWhenReady still true, seeking after
        // STATE_ENDED would start playback again from position 0.
        if (playbackState == Player.STATE_ENDED) {
            with(audioPlayer) {
                this.playWhenReady = false
                seekTo(0)
            }
        }
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) { }

    override fun onSeekProcessed() { }

    override fun onTracksChanged(
        trackGroups: TrackGroupArray,
        trackSelections: TrackSelectionArray
    ) { }

    override fun onPlayerError(error: ExoPlaybackException) { }

    override fun onPositionDiscontinuity(reason: Int) { }

    override fun onRepeatModeChanged(repeatMode: Int) { }

    override fun onTimelineChanged(
        timeline: Timeline,
        manifest: Any?,
        reason: Int
    ) { }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) { }
}
