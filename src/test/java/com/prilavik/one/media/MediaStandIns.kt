package com.prilavik.one.media

import android.content.Context
import android.media.AudioTrack
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.util.concurrent.CopyOnWriteArrayList

/*
 * Stand-ins for parts of the device that Robolectric does not run, for media played in tests.
 * - The system's media session service: between the media sessions and the media controllers of this
 *   process, a controller's transport controls reach the callback of the session with the same token,
 *   and a session's metadata reaches its controllers (RoutedMediaSession, RoutedMediaController,
 *   RoutedTransportControls).
 * - The audio output: the play head of an AudioTrack moves on with the clock at the track's sample
 *   rate, as far as frames were written (PacedAudioTrack); Robolectric's plays whatever is written at once.
 * Use with @Config(shadows = [RoutedMediaSession::class, RoutedMediaController::class,
 * RoutedTransportControls::class, PacedAudioTrack::class]).
 */

@Implements(MediaSession::class)
class RoutedMediaSession : ShadowMediaSession() {
    @RealObject
    private lateinit var session: MediaSession

    /** A session becomes reachable once it has its callback. */
    @Implementation
    fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        // Calls MediaSession's own setCallback, so the session keeps the callback's handler that
        // route reads back.
        reflector(SessionReflector::class.java, session).setCallback(callback, handler)
        // Removed first and added again: no duplicates, and the latest session is last, where
        // route's lastOrNull looks.
        sessions.remove(session)
        sessions.add(session)
    }

    @Implementation
    fun setMetadata(metadata: MediaMetadata?) {
        // Only controllers built on this session's token get its metadata.
        for (controller in controllers.filter { it.sessionToken == session.sessionToken }) {
            val shadow = Shadow.extract<ShadowMediaController>(controller)
            shadow.setMetadata(metadata)
            // setMetadata stores it for getMetadata; executeOnMetadataChanged then calls the
            // controllers' registered callbacks.
            shadow.executeOnMetadataChanged(metadata)
        }
    }

    companion object {
        /**
         * Copy-on-write lists, so routing can iterate while another thread adds a session or
         * controller.
         */
        val sessions = CopyOnWriteArrayList<MediaSession>()
        val controllers = CopyOnWriteArrayList<MediaController>()

        /**
         * Run between tests, so no session or controller of one test is routed to in the next; it
         * also resets ShadowMediaSession's own state.
         */
        @Resetter
        @JvmStatic
        fun resetRouting() {
            sessions.clear()
            controllers.clear()
            ShadowMediaSession.reset()
        }
    }
}

@ForType(MediaSession::class)
interface SessionReflector {
    @Direct
    fun setCallback(callback: MediaSession.Callback?, handler: Handler?)
}

@Implements(MediaController::class)
class RoutedMediaController : ShadowMediaController() {
    @RealObject
    private lateinit var controller: MediaController

    @Implementation
    override fun __constructor__(context: Context, token: MediaSession.Token) {
        super.__constructor__(context, token)
        // Every controller is registered at construction, so setMetadata can find it by token.
        RoutedMediaSession.controllers.add(controller)
    }
}

@Implements(MediaController.TransportControls::class)
class RoutedTransportControls {
    @RealObject
    private lateinit var controls: MediaController.TransportControls

    @Implementation
    fun play() = route { it.onPlay() }

    @Implementation
    fun pause() = route { it.onPause() }

    @Implementation
    fun stop() = route { it.onStop() }

    @Implementation
    fun seekTo(position: Long) = route { it.onSeekTo(position) }

    @Implementation
    fun playFromUri(uri: Uri, extras: Bundle?) = route { it.onPlayFromUri(uri, extras) }

    /** Runs the call on the session callback's own thread, as the system would. */
    private fun route(call: (MediaSession.Callback) -> Unit) {
        // The owning MediaController of these controls, read from the field that holds it.
        val controller = field(controls, "this$0") as MediaController
        // With no session on this token, the call is dropped.
        val session = RoutedMediaSession.sessions.lastOrNull { it.sessionToken == controller.sessionToken } ?: return
        // Null until a callback is set; then the call is dropped as well.
        val handler = field(session, "mCallback") as Handler? ?: return
        val callback = field(handler, "mCallback") as MediaSession.Callback
        // Posted, not called here, so the callback runs on its handler's thread.
        handler.post { call(callback) }
    }

    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
}

@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack

    /** Frames played up to the last pause or flush. */
    private var playedFrames = 0L

    /** When the track last started playing (uptime), or -1 while it is paused. */
    private var playingSince = -1L

    @Implementation
    override fun play() {
        super.play()
        playingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    fun pause() {
        // Runs AudioTrack's own pause before the count is banked.
        Shadow.directlyOn<Any, AudioTrack>(track, AudioTrack::class.java, "pause")
        // Banks the frames played so far; the clock part starts again at the next play.
        playedFrames = framesPlayed()
        playingSince = -1
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedFrames = 0
        // A flush restarts the count from zero; a playing track counts its time again from now.
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = minOf(super.getPlaybackHeadPosition().toLong(), framesPlayed()).toInt()

    private fun framesPlayed(): Long =
        playedFrames + if (playingSince < 0) 0 else (SystemClock.uptimeMillis() - playingSince) * track.sampleRate / 1000
}
