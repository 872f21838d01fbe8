package com.prilavik.one.audio.session

import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.prilavik.one.control.AudioAction

/**
 * Bridges an [AudioConnection]'s playback feed to a single designated track
 * ([currentTrack]).
 *
 * The player's metadata and playback state are only exposed while the
 * service's current media URI matches the resolved URI of [currentTrack].
 */
class AudioViewModel(
    private val oneControl: AudioAction,
    private val mediaSessionConnection: AudioConnection
) : ViewModel() {

    /**
     * The track this ViewModel follows. Assigning/clearing this has no effect
     * on what the player itself is loaded with — only [togglePlayback] does that.
     */
    val currentTrack = MutableLiveData<com.prilavik.one.data.ViewModel?>()

    /**
     * The service's current metadata, but only while it describes [currentTrack]
     * (i.e. the same resolved URL).
     */
    private val metadata = MediatorLiveData<MediaMetadataCompat>().apply {
        // Re-evaluated when either the service metadata or the track changes. On a mismatch the
        // previous value is kept, not cleared.
        addSource(mediaSessionConnection.metadata) { metadata ->
            applyMetadata(this, currentTrack.value, metadata)
        }
        addSource(currentTrack) { currentTrack ->
            applyMetadata(this, currentTrack, mediaSessionConnection.metadata.value)
        }
    }

    /**
     * The service's current playback state, but only while it describes
     * [currentTrack] (i.e. the same resolved URL); otherwise null.
     */
    private val playbackState = MediatorLiveData<PlaybackStateCompat?>().apply {
        // Re-evaluated when either the track or the service state changes. Unlike metadata, a
        // mismatch yields null.
        addSource(currentTrack) { currentTrack ->
            applyPlaybackState(this, currentTrack, mediaSessionConnection.playbackState.value)
        }
        addSource(mediaSessionConnection.playbackState) { playbackState ->
            applyPlaybackState(this, currentTrack.value, playbackState)
        }
    }

    /**
     * Milliseconds, or null when the metadata carries no duration key.
     */
    val duration = Transformations.map(metadata) {
        if (it.containsKey(MediaMetadataCompat.METADATA_KEY_DURATION)) {
            it.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
        } else null
    }

    // The position seen the last time playbackState was non-null
    private var lastPosition = 0L

    // position will be tried to be set by playbackState, and if null, the last position seen is the one used.
    val position = Transformations.map(playbackState) {
        // A null state, such as one for another track, keeps the last known position instead of
        // resetting it to zero.
        val newPosition = it?.position
        if (newPosition == null) lastPosition
        else {
            lastPosition = newPosition
            lastPosition
        }
    }

    /**
     * Duration 180000 and position 45000 give 135000 ms remaining. Nothing is published until both
     * inputs are known.
     */
    val remainingTime: LiveData<Long> = MediatorLiveData<Long>().apply {
        addSource(duration) { applyRemaining(this, it, position.value) }
        addSource(position) { applyRemaining(this, duration.value, it) }
    }

    /**
     * Null when there is no state for this track. Buffering counts as playing. The value is only
     * assigned on change, so observers see no repeats.
     */
    val playing: LiveData<Boolean?> = MediatorLiveData<Boolean?>().apply {
        addSource(playbackState) { state ->
            val isPlaying = state?.let { it.state == PlaybackStateCompat.STATE_PLAYING || it.state == PlaybackStateCompat.STATE_BUFFERING }
            if (this.value != isPlaying) this.value = isPlaying
        }
    }

    /**
     * A null state yields false. A state carrying the "ByMe" extra leaves the previous value in
     * place.
     */
    val buffering: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(playbackState) { state ->
            val extras = state?.extras
            // States carrying the "ByMe" extra are ignored
            if (true == extras?.containsKey("ByMe")) return@addSource

            val isBuffering = state?.state == PlaybackStateCompat.STATE_BUFFERING
            if (this.value != isBuffering) this.value = isBuffering
        }
    }

    val scrubbing = MutableLiveData<Boolean>()

    /**
     * Whether the field may be used: false while the user is signed out or the app is locked.
     */
    val enabled = MutableLiveData<Boolean>()

    fun seekTo(seconds: Int) {
        // The Long literal keeps the multiplication in Long, so large second counts cannot
        // overflow Int.
        mediaSessionConnection.transportControls.seekTo(seconds * 1_000L)
    }

    /**
     * Fails with an uninitialized-property error if called before the connection has reached
     * onConnected, because transportControls reads the lateinit controller.
     */
    fun togglePlayback() {
        val uri = currentTrack.value?.resolveUri()
        val playUri = mediaSessionConnection.metadata.value?.bundle
            ?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
            ?.let { Uri.parse(it) }
        val transportControls = mediaSessionConnection.transportControls

        // Two null URIs also count as equal: a track resolving to nothing against metadata with no
        // media URI.
        if (uri == playUri) {
            // This view's track IS what's loaded — toggle its play/pause state.
            mediaSessionConnection.playbackState.value?.let { state ->
                when {
                    state.state == PlaybackStateCompat.STATE_PLAYING
                            || state.state == PlaybackStateCompat.STATE_BUFFERING -> {
                        transportControls.pause()
                    }
                    // Infix "and" binds tighter than "!=", so each mask is tested before comparing
                    // with zero. Play is only sent when the session advertises it. Otherwise the
                    // call does nothing.
                    state.actions and PlaybackStateCompat.ACTION_PLAY != 0L
                            || (state.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L
                            && state.state == PlaybackStateCompat.STATE_PAUSED) -> {
                        transportControls.play()
                    }
                }
            }
        } else if (uri != null) {
            // This view's track isn't what's loaded — load it and start playing.
            transportControls.playFromUri(uri, null)
        }
    }

    private fun com.prilavik.one.data.ViewModel.resolveUri(): Uri? {
        val resolvedUrl = resolveBindings(oneControl.url)
        // Null and blank URLs both map to null, so they compare equal to metadata without a media
        // URI.
        return if (resolvedUrl == null || resolvedUrl.isBlank()) null else Uri.parse(resolvedUrl)
    }

    private fun applyMetadata(
        target: MediatorLiveData<MediaMetadataCompat>,
        currentTrack: com.prilavik.one.data.ViewModel?,
        metadata: MediaMetadataCompat?
    ) {
        // A missing track or missing metadata leaves the current value untouched.
        if (currentTrack == null || metadata == null) return

        val resolvedUri = currentTrack.resolveUri()
        val serviceMediaUri = metadata.bundle
            ?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
            ?.let { Uri.parse(it) }

        if (resolvedUri == serviceMediaUri && target.value != metadata) {
            target.value = metadata
        }
    }

    private fun applyPlaybackState(
        target: MediatorLiveData<PlaybackStateCompat?>,
        currentTrack: com.prilavik.one.data.ViewModel?,
        playbackState: PlaybackStateCompat?
    ) {
        // With no track the current state is left as it is.
        if (currentTrack == null) return

        val resolvedUri = currentTrack.resolveUri()
        // Reads the connection's own metadata, not the filtered metadata here, so the state
        // follows whatever the service has loaded.
        val serviceMediaUri = mediaSessionConnection.metadata.value?.bundle
            ?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
            ?.let { Uri.parse(it) }

        // Only expose the service's playback state while it reflects this view's
        // own track; otherwise there's nothing to report.
        if (resolvedUri == serviceMediaUri) {
            target.value = playbackState
        } else {
            target.value = null
        }
    }

    // Only published when the duration is known and non-negative and a position is known
    private fun applyRemaining(
        target: MediatorLiveData<Long>,
        duration: Long?,
        position: Long?
    ) {
        if (duration != null && duration >= 0 && position != null) {
            target.value = duration - position
        }
    }
}
