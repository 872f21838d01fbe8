/*
 * Runs a media browser service that plays one URI at a time through ExoPlayer behind a media
 * session, and keeps a foreground notification in step with that session's playback state.
 * onCreate builds the session, publishes its token and wires a MediaSessionConnector that sends
 * prepare-from-URI requests to UriPlaybackPreparer and reads item descriptions through
 * DescriptionAdapter. A controller callback on the same session reacts to each state change.
 * Playing or buffering registers the headphone-unplug receiver and enters the foreground, and
 * playing also starts a loop that republishes the state with the live position. Any other state
 * stops that loop and leaves the foreground. The player is created lazily when onCreate first
 * touches it, and onDestroy releases it after the session.
 */
package com.prilavik.one.audio.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.AudioAttributesCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.prilavik.one.R
import com.prilavik.one.audio.player.exo.AudioPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Random

/**
 * The browse tree has one fixed root and one placeholder item, so clients mostly use this service
 * to reach the session through its token.
 */
class AudioService : MediaBrowserServiceCompat() {

    /**
     * Used only on API 26 and above, to look up and create the notification channel.
     */
    private val platformNotificationManager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * The notification shows either this action or pauseAction. Each one fires a media-button
     * intent that MediaButtonReceiver passes on to the session as a transport command.
     */
    private val playAction: NotificationCompat.Action by lazy {
        NotificationCompat.Action(
            R.drawable.exo_controls_play,
            "Play",
            MediaButtonReceiver.buildMediaButtonPendingIntent(
                this,
                PlaybackStateCompat.ACTION_PLAY
            )
        )
    }

    private val pauseAction: NotificationCompat.Action by lazy {
        NotificationCompat.Action(
            R.drawable.exo_controls_pause,
            "Pause",
            MediaButtonReceiver.buildMediaButtonPendingIntent(
                this,
                PlaybackStateCompat.ACTION_PAUSE
            )
        )
    }

    /**
     * Fired by the MediaStyle cancel button and delivered to the session as ACTION_STOP.
     */
    private val stopPendingIntent: PendingIntent by lazy {
        MediaButtonReceiver.buildMediaButtonPendingIntent(
            this,
            PlaybackStateCompat.ACTION_STOP
        )
    }

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaController: MediaControllerCompat
    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver
    private lateinit var notificationManager: NotificationManagerCompat

    /**
     * Set once in onCreate. It links the session to the player and the preparer for the life of
     * the service.
     */
    private var mediaSessionConnector: MediaSessionConnector? = null
    /**
     * True only between startForeground and the next non-playing state. A pause that arrives
     * before any play therefore skips the stopForeground branch.
     */
    private var foregroundStarted = false
    /**
     * Holds the single running position loop, or null when none runs; the callback reuses it while
     * it is non-null.
     */
    private var playbackJob: Job? = null

    override fun onCreate() {
        super.onCreate()

        val launchIntent = packageManager?.getLaunchIntentForPackage(packageName)
        // Opens the app's launcher activity. The notification reaches it again through
        // ctrl.sessionActivity.
        val pi = PendingIntent.getActivity(this, 0, launchIntent, 0)
        mediaSession = MediaSessionCompat(this@AudioService, "MusicService")
            .apply {
                setSessionActivity(pi)
                isActive = true
            }

        // Publishing the token lets connected MediaBrowser clients build controllers for this
        // session.
        sessionToken = mediaSession.sessionToken

        // This controller exists only to receive state callbacks, and that callback drives all of
        // the notification and foreground handling.
        mediaController = MediaControllerCompat(this@AudioService, mediaSession)
            .apply {
                registerCallback(MediaControllerCallback())
            }

        notificationManager = NotificationManagerCompat.from(this@AudioService)

        // The receiver builds its own controller from the same token, so its pause goes through
        // the session and the connector.
        becomingNoisyReceiver = BecomingNoisyReceiver(this@AudioService, mediaSession.sessionToken)

        mediaSessionConnector = MediaSessionConnector(mediaSession).apply {
            val userAgent = Util.getUserAgent(this@AudioService, "PrilavikOne")
            // This factory is shared with UriPlaybackPreparer, which rewrites its default request
            // headers on every prepare.
            val dataSourceFactory = DefaultHttpDataSourceFactory(userAgent, null)

            // Reading exoPlayer here triggers its lazy creation, so the player exists from
            // onCreate on.
            setPlayer(exoPlayer, UriPlaybackPreparer(exoPlayer, dataSourceFactory))
            setQueueNavigator(DescriptionAdapter(mediaSession))
        }
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        // Stopping here leads to onDestroy, which releases the session and the player.
        stopSelf()
    }

    override fun onDestroy() {
        // The position loop stops before the session and the player it reads are released.
        playbackJob?.cancel()
        // The session is deactivated before release, and both happen before the player is
        // released.
        mediaSession.run {
            isActive = false
            release()
        }
        exoPlayer.release()
        super.onDestroy()
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        // Any client gets the same root, whatever its package, uid or hints.
        return BrowserRoot("empty_root_id", null)
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<List<MediaBrowserCompat.MediaItem>>
    ) {
        // For any parentId this returns one playable item whose only data is a random integer id,
        // such as "-1843", which changes on every call.
        result.sendResult(
            listOf(
                MediaBrowserCompat.MediaItem(
                    MediaDescriptionCompat.Builder().setMediaId(Random().nextInt().toString())
                        .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                )
            )
        )
    }

    private fun removeForegroundNotification() {
        // Passing true removes the notification together with the foreground status.
        stopForeground(true)
    }

    private val audioAttributes = AudioAttributesCompat.Builder()
        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
        .build()

    /**
     * Wraps a SimpleExoPlayer in AudioPlayer. The listener gets the wrapper itself so it can
     * rewind it when a track ends.
     */
    private val exoPlayer: ExoPlayer by lazy {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        AudioPlayer(
            audioAttributes, audioManager,
            ExoPlayerFactory.newSimpleInstance(
                this,
                DefaultRenderersFactory(this),
                DefaultTrackSelector(),
                DefaultLoadControl()
            )
        ).apply {
            addListener(PlayerEventListener(this))
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {

            // A null state is ignored and leaves the notification and foreground unchanged.
            if (state == null) return

            val playbackState = state.state
            val extras = state.extras

            // Ignore the states posted by the periodic position update below
            if (extras != null && extras.containsKey("ByMe")) {
                return
            }

            // A notification is built for every state except STATE_NONE. A null here marks
            // STATE_NONE, and the else branch below uses it to remove the notification.
            val notification = if (playbackState != PlaybackStateCompat.STATE_NONE) {
                // The channel is created only once, with low importance, because
                // getNotificationChannel returns null only until it exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && platformNotificationManager.getNotificationChannel(
                        "com.prilavik.one.NOW_PLAYING_CHANNEL"
                    ) == null
                ) {
                    platformNotificationManager.createNotificationChannel(
                        NotificationChannel(
                            "com.prilavik.one.NOW_PLAYING_CHANNEL",
                            getString(R.string.audio_notification_channel_name),
                            NotificationManager.IMPORTANCE_LOW
                        ).apply {
                            description = getString(R.string.audio_notification_channel_description)
                        }
                    )
                }

                // Used only to read sessionActivity, the launcher PendingIntent set in onCreate.
                val ctrl =
                    MediaControllerCompat(this@AudioService, mediaSession.sessionToken)
                // Compact view index 0 refers to the single play or pause action added below.
                val mediaStyle = MediaStyle().setCancelButtonIntent(stopPendingIntent)
                    .setMediaSession(sessionToken)
                    .setShowActionsInCompactView(0)
                    .setShowCancelButton(true)
                // Buffering counts as playing, so the pause button shows while audio is loading.
                val actionToDisplay =
                    if (playbackState == PlaybackStateCompat.STATE_BUFFERING || playbackState == PlaybackStateCompat.STATE_PLAYING)
                        pauseAction else playAction
                val notification = NotificationCompat.Builder(
                    this@AudioService,
                    "com.prilavik.one.NOW_PLAYING_CHANNEL"
                )
                    .addAction(actionToDisplay)
                    .setContentIntent(ctrl.sessionActivity)
                    .setContentTitle(getString(R.string.audio_notification_title, getString(R.string.app_name)))
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            resources,
                            R.mipmap.ic_launcher
                        )
                    )
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_prilavik_notification)
                    .setStyle(mediaStyle)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build()
                notification

            } else {
                null
            }

            when (playbackState) {
                // Both steps run on every playing or buffering state; register ignores repeated
                // calls, and startForeground reposts the same id 55784 with the current
                // notification, which is non-null here.
                PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING -> {
                    // Register BECOME_NOISY BroadcastReceiver
                    becomingNoisyReceiver.register()

                    // Put the service in the foreground, post notification
                    startForeground(55784, notification)
                    foregroundStarted = true

                    // Only PLAYING runs the position loop, so BUFFERING cancels it and no
                    // positions are posted while loading stalls.
                    if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
                        // Copies the incoming state, including its actions and speed. Each tick
                        // then overwrites only the state and the position, for example
                        // STATE_PLAYING at 12,000 ms, then 12,500 ms.
                        val updateState = PlaybackStateCompat.Builder(state)

                        val eventBundle = Bundle()
                        // The early return at the top of this callback looks for this key. Without
                        // it, each tick would come back here and rebuild the notification every
                        // 500 ms.
                        eventBundle.putInt("ByMe", 1)

                        updateState.setExtras(eventBundle)

                        // A running loop is kept, so repeated PLAYING states never start a second
                        // one. The loop keeps the builder, state and speed captured when it
                        // started.
                        playbackJob =
                            playbackJob
                                ?: GlobalScope.launch(Dispatchers.Main) {
                                    // Runs until cancelled and posts a tagged state with the
                                    // current position every 500 ms, on the main thread, where
                                    // ExoPlayer 2.14 lets the player be read.
                                    while (true) {
                                        mediaSession.setPlaybackState(
                                            updateState.setState(
                                                playbackState,
                                                exoPlayer.currentPosition,
                                                state.playbackSpeed
                                            ).build()
                                        )
                                        // delay suspends the coroutine without blocking the main
                                        // thread, so the UI keeps running between ticks.
                                        delay(500)
                                    }
                                }
                    } else {
                        playbackJob?.cancel()
                        // Clearing the field lets the next PLAYING state launch a fresh loop with
                        // a fresh builder.
                        playbackJob = null
                    }

                    // Keep the media session active
                    mediaSession.isActive = true
                }
                else -> {

                    // This branch handles every other state, such as paused, stopped, error or
                    // none.
                    playbackJob?.cancel()
                    playbackJob = null

                    // Unregister BECOME_NOISY BroadcastReceiver
                    becomingNoisyReceiver.unregister()

                    // Leave the foreground state, keeping the notification if there is one
                    if (foregroundStarted) {
                        // Passing false drops the foreground status but keeps the notification.
                        // Reposting it under the same id 55784 leaves a play button visible after
                        // a pause, while STATE_NONE removes it.
                        stopForeground(false)
                        if (notification != null) {
                            notificationManager.notify(55784, notification)
                        } else {
                            removeForegroundNotification()
                        }

                        foregroundStarted = false
                    }
                }
            }
        }
    }

    /**
     * Each timeline window's tag must be the MediaDescriptionCompat that UriPlaybackPreparer
     * attached to its media source, since the tag is cast to that type directly.
     */
    private class DescriptionAdapter(mediaSession: MediaSessionCompat) :
        TimelineQueueNavigator(mediaSession) {
        /**
         * One Window is reused for every lookup. getWindow with true fills in its tag.
         */
        private val window = Timeline.Window()

        override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
            val tag = player.currentTimeline.getWindow(windowIndex, window, true).tag

            return tag as MediaDescriptionCompat
        }
    }
}
