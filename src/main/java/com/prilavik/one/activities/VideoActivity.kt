/*
 * Plays an HLS stream full screen with ExoPlayer, fetching a token before loading the media and
 * reporting the watched position over HTTP. The lifecycle callbacks create and release the player:
 * in onStart and onStop on API levels above 23, otherwise in onResume and onPause. The fields
 * resumeWindow, resumePosition and shouldAutoPlay carry the playback spot across releases and
 * saved instance state. initializePlayer loads the media source in a coroutine on the main
 * dispatcher, then player events drive the keep-screen-on flag, the buffering indicator and
 * progress reports through savePlaybackState. After an error, the refresh button re-runs
 * initializePlayer to reload the source on the existing player.
 */
package com.prilavik.one.activities

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlaybackControlView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.JsonObjectResult
import com.prilavik.one.utils.showToast
import kotlinx.android.synthetic.main.activity_video.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Acts as its own coroutine scope, so every launch here is tied to job and cancelled in onDestroy.
 */
class VideoActivity : PrilavikActivity(),
        PlaybackControlView.VisibilityListener, Player.EventListener, CoroutineScope {

    /**
     * Null while released; initializePlayer builds a new instance only when this is null.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Copied from playWhenReady at release, so a recreated player resumes paused if the user had
     * paused.
     */
    private var shouldAutoPlay = true

    private val videoUrl: Uri by lazy {
        return@lazy Uri.parse(intent
                .getStringExtra("com.prilavik.one.VideoActivity.EXTRA_VIDEO_URL"))
    }

    private val videoId: String? by lazy {
        return@lazy intent.getStringExtra("com.prilavik.one.VideoActivity.EXTRA_VIDEO_ID")
    }

    private val decorView: View by lazy { window.decorView }

    private val mainHandler: Handler by lazy { Handler() }
    /**
     * Last second the server accepted; starting at 0 means a position that rounds to 0 is not sent
     * until another second has been reported.
     */
    private var lastReportedSecond: Long = 0

    private val dataSourceFactory: DefaultHttpDataSourceFactory by lazy {
        return@lazy DefaultHttpDataSourceFactory(
                Util.getUserAgent(this, "PrilavikOne"),
                bandwidthMeter)
    }

    private val hideUiRunnable = Runnable {
        hideUI()
    }

    companion object {
        /**
         * Shared by all instances through the companion object and built with the application
         * instance rather than this activity.
         */
        val bandwidthMeter: DefaultBandwidthMeter by lazy { DefaultBandwidthMeter.Builder(PrilavikOne.instance).build() }
    }

    private var refreshVisible = false
    /**
     * INDEX_UNSET means there is no saved spot, so initializePlayer skips the seek.
     */
    private var resumeWindow = C.INDEX_UNSET
    private var resumePosition = C.TIME_UNSET
    private lateinit var job: Job
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()
        shouldAutoPlay = true

        setContentView(R.layout.activity_video)
        video_player.requestFocus()
        video_player.setControllerVisibilityListener(this)
        back_button.setOnClickListener {
            onBackPressed()
        }
        refresh_button.setOnClickListener {
            initializePlayer()
        }
        // Restores the spot saved by onSaveInstanceState, so a recreated activity resumes where it
        // left off.
        if (savedInstanceState != null) {
            resumeWindow = savedInstanceState.getInt("RESUME_WINDOW")
            resumePosition = savedInstanceState.getLong("RESUME_POSITION")
            shouldAutoPlay = savedInstanceState.getBoolean("SHOULD_AUTO_PLAY")
        }
    }

    @SuppressLint("InlinedApi")
    private fun hideUI() {
        // Sticky immersive mode hides the status and navigation bars, and they hide again after a
        // user swipe reveals them.
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    override fun onStart() {
        super.onStart()
        // Above API 23 the player lives from onStart to onStop, so it stays alive while the
        // activity is visible but not resumed; at 23 and below it lives from onResume to onPause.
        if (Build.VERSION.SDK_INT > 23) {
            initializePlayer()
        }
        hideUI()
    }

    override fun onResume() {
        super.onResume()
        // The null check stops a second player being built on newer API levels, where onStart
        // already created one.
        if (Build.VERSION.SDK_INT <= 23 || player == null) {
            initializePlayer()
        }
    }

    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT <= 23) {
            releasePlayer()
        }
        mainHandler.removeCallbacks(hideUiRunnable)
    }

    override fun onStop() {
        super.onStop()
        if (Build.VERSION.SDK_INT > 23) {
            releasePlayer()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any token fetch or progress report still pending.
        job.cancel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("RESUME_WINDOW", resumeWindow)
        outState.putLong("RESUME_POSITION", resumePosition)
        outState.putBoolean("SHOULD_AUTO_PLAY", shouldAutoPlay)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Media keys reach the player view only when no other handler consumed the event.
        return super.dispatchKeyEvent(event) || video_player.dispatchMediaKeyEvent(event)
    }

    private fun initializePlayer() {
        val needsPlayer = player == null
        if (needsPlayer) {
            val trackSelectionFactory = AdaptiveTrackSelection.Factory()
            val trackSelector = DefaultTrackSelector(trackSelectionFactory)
            val newPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector)
            newPlayer.addListener(this)
            video_player.player = newPlayer
            newPlayer.playWhenReady = shouldAutoPlay
            player = newPlayer
        }
        // A fresh player or a retry after an error needs its media source (re)loaded
        if (needsPlayer || refreshVisible) {
            player?.let { currentPlayer ->
                if (resumeWindow != C.INDEX_UNSET) {
                    currentPlayer.seekTo(resumeWindow, resumePosition)
                }
                // Runs on the main dispatcher; if the token request fails or returns no JSON
                // object with a token, the URL is used without a token parameter.
                launch {
                    // The safe cast yields null for any other result type, which leaves the URL
                    // without a token.
                    val token = HttpHelper.get("video/token") as? JsonObjectResult
                    @Suppress("NAME_SHADOWING") val videoUrl = videoUrl.buildUpon().apply {
                        // A non-empty token such as abc is appended as token=abc; an empty or
                        // missing token adds nothing.
                        token?.jsonObject?.optString("token")?.takeIf { it.isNotEmpty() }?.let {
                            appendQueryParameter("token", it)
                        }
                    }.build()
                    val mediaSource = HlsMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(MediaItem.fromUri(videoUrl))
                    // Uses the player captured when the coroutine was launched, not the field.
                    currentPlayer.prepare(mediaSource)
                }
            }
            // Hides the refresh button as soon as loading is started, before the token request
            // returns.
            setRefreshVisible(false)
        }
    }

    private fun releasePlayer() {
        player?.run {
            // Position must be read before release, since the released player no longer holds it.
            savePlaybackState()
            shouldAutoPlay = playWhenReady
            release()
            player = null
        }
    }

    private fun savePlaybackState() {
        player?.let {
            resumeWindow = it.currentWindowIndex
            // Clamps a negative content position to 0 before storing it.
            resumePosition = max(0, it.contentPosition)
        }
        sendVideoMetrics()
    }

    private fun pausePlayback() {
        savePlaybackState()
        // Paused or ended playback lets the screen turn off again.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun sendVideoMetrics() = launch {
        // Rounds milliseconds to whole seconds, for example 42600 ms gives 43 and 42400 ms gives
        // 42.
        val s = (resumePosition / 1000.0).roundToLong()
        if (s != lastReportedSecond) {
            val response = HttpHelper.post("video/progress/$videoId/$s", silent = true)
            response.response?.let {
                if (it.isSuccessful) {
                    // Updated only on a successful response, so a failed report of the same second
                    // is retried at the next save.
                    lastReportedSecond = s
                }
            }
        }
    }

    public override fun onPositionDiscontinuity(reason: Int) {}

    public override fun onRepeatModeChanged(repeatMode: Int) {}

    public override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    public override fun onLoadingChanged(isLoading: Boolean) {}

    public override fun onSeekProcessed() {}

    /**
     * Saving the spot here lets the refresh button reload from the position where the error
     * happened.
     */
    public override fun onPlayerError(error: ExoPlaybackException) {
        showToast(R.string.video_general_error)
        setRefreshVisible(true)
        savePlaybackState()
    }

    public override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}

    public override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

    public override fun onTimelineChanged(timeline: com.google.android.exoplayer2.Timeline, manifest: Any?, reason: Int) {}

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // The spinner shows only while buffering and hides in every other state.
        buffering.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
        when(playbackState) {
            // Ready without playWhenReady means playback is paused, so the spot is saved and
            // reported.
            Player.STATE_READY -> if (playWhenReady) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                pausePlayback()
            }
            Player.STATE_IDLE, Player.STATE_BUFFERING ->
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Ended playback is treated like a pause, which saves and reports the final position.
            Player.STATE_ENDED -> pausePlayback()
        }
    }

    public override fun onVisibilityChange(visibility: Int) {
        // The back button follows the controller's visibility, using the same View visibility
        // value.
        back_button.visibility = visibility
    }

    private fun setRefreshVisible(visible: Boolean) {
        // initializePlayer reads this flag to decide whether an existing player needs its source
        // reloaded.
        refreshVisible = visible
        refresh_button.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
