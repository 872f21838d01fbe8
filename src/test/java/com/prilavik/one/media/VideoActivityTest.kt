package com.prilavik.one.media

import android.content.Intent
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.prilavik.one.R
import com.prilavik.one.activities.VideoActivity
import com.prilavik.one.media.MediaTestSupport.Companion.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The video screen: plays the server's HLS stream with the video token and reports the position.
 * The stream's sound plays with the clock (PacedAudioTrack), not all at once, so the player stays ready while it plays.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class VideoActivityTest {
    private lateinit var backend: MediaTestSupport

    @Before
    fun setUp() {
        // A new server and sign-in for each test, so progress saved by one test cannot satisfy
        // another's check.
        backend = MediaTestSupport()
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun theVideoPlaysWithItsTokenAndItsPositionReachesTheServer() {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoActivity::class.java)
            .putExtra("com.prilavik.one.VideoActivity.EXTRA_VIDEO_URL", backend.url("media/video/welcome/index.m3u8"))
            .putExtra("com.prilavik.one.VideoActivity.EXTRA_VIDEO_ID", "welcome")
        val video = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        val playerView = video.findViewById<PlayerView>(R.id.video_player)

        // The player asks for the token, loads the stream and plays it to the end (6 s).
        waitUntil(step = Duration.ofMillis(100)) { playerView.player?.playbackState == Player.STATE_READY }
        // The token must sit on the stream address the player was given; a missing or empty value
        // fails here.
        assertTrue(playerView.player!!.currentMediaItem!!.playbackProperties!!.uri.getQueryParameter("token")!!.isNotEmpty())
        // Playing to the end reports the whole length.
        waitUntil(seconds = 60.0, step = Duration.ofMillis(100)) {
            // Read back from the server, so this only holds once the app has sent the position. 6
            // is the stream length in seconds: at 100 ms of clock per round that is 60 rounds,
            // each with at least 20 ms of real sleep, so at least 1.2 s of wall time.
            JSONObject(backend.api("video/progress/welcome")).getLong("Seconds") == 6L
        }
        // Checked after the report, so the player has really reached the end and did not merely
        // send a position.
        assertEquals(Player.STATE_ENDED, playerView.player!!.playbackState)
    }
}
