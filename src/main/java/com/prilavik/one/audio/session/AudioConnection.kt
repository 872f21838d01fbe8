/*
 * Connects to a media browser service as soon as it is constructed; once connected, it builds a
 * media controller from the session token, and that controller's callback feeds playback state and
 * metadata into the LiveData fields. The connection flag becomes true on connect and false on
 * suspension, failure or session destruction. The companion factory keeps one shared instance, and
 * later calls return it while ignoring their arguments.
 */
package com.prilavik.one.audio.session

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.MutableLiveData

/**
 * Holds a connection to the media browser service and exposes its
 * connection status, playback state and metadata.
 */
class AudioConnection(context: Context, serviceComponent: ComponentName) {

    /**
     * postValue applies on the main thread later, so value reads as null until that posted update
     * runs.
     */
    val connected = MutableLiveData<Boolean>().apply { postValue(false) }

    val playbackState = MutableLiveData<PlaybackStateCompat?>().apply {
        postValue(emptyPlaybackState)
    }

    val metadata = MutableLiveData<MediaMetadataCompat?>().apply {
        postValue(emptyMetadata)
    }

    private val mediaBrowserConnectionCallback = MediaBrowserCallback(context)

    private val mediaBrowser: MediaBrowserCompat = MediaBrowserCompat(
        context,
        serviceComponent,
        mediaBrowserConnectionCallback, null
    ).apply {
        // Connecting here relies on the callback field above already being initialised; declaring
        // mediaBrowser first would pass a null callback.
        connect()
    }

    /**
     * Assigned only in onConnected, so reading transportControls before a connection throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mediaController: MediaControllerCompat

    val transportControls: MediaControllerCompat.TransportControls
        get() = mediaController.transportControls

    private inner class MediaBrowserCallback(private val context: Context) :
        MediaBrowserCompat.ConnectionCallback() {

        override fun onConnected() {
            mediaController =
                MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                    registerCallback(MediaControllerCallback())
                }

            connected.postValue(true)
        }

        override fun onConnectionSuspended() {
            connected.postValue(false)
        }

        override fun onConnectionFailed() {
            connected.postValue(false)
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // A null state is replaced by the empty default
            playbackState.postValue(state ?: emptyPlaybackState)
        }

        override fun onMetadataChanged(localMetadata: MediaMetadataCompat?) {
            // Null metadata is replaced by the empty default
            metadata.postValue(localMetadata ?: emptyMetadata)
        }

        override fun onSessionDestroyed() {
            // A destroyed session is reported as a suspension, so connected becomes false.
            mediaBrowserConnectionCallback.onConnectionSuspended()
        }
    }

    companion object AudioConnectionFactory {
        // For Singleton instantiation
        @Volatile
        private var instance: AudioConnection? = null

        fun obtain(context: Context, serviceComponent: ComponentName) =
            instance ?: synchronized(this) {
                instance ?: AudioConnection(context, serviceComponent)
                    .also { instance = it }
            }
    }
}
