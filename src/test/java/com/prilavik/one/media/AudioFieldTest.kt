/*
 * Drives an AudioField end to end under Robolectric: a one-screen app definition holding an Audio
 * control is built, the field is hosted in an activity, and the test waits for its connection to
 * AudioService. Then one click plays and a second pauses, and both the session's playback state
 * and the field's icon, bar and time labels are checked. The Routed* shadows carry transport
 * controls and metadata between the field's controller and the service's session. PacedAudioTrack
 * moves the play head with the clock, so the position advances.
 */
package com.prilavik.one.media

import android.content.ComponentName
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.prilavik.one.R
import com.prilavik.one.audio.field.AudioField
import com.prilavik.one.audio.services.AudioService
import com.prilavik.one.audio.session.AudioConnection
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.control.AudioAction
import com.prilavik.one.data.AppDefinition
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
import org.robolectric.annotation.Config
import java.time.Duration

/** An audio field: plays the server's recording through AudioService and shows play/pause and the position. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RoutedMediaSession::class, RoutedMediaController::class, RoutedTransportControls::class, PacedAudioTrack::class])
class AudioFieldTest {
    /**
     * Created fresh in setUp and closed in tearDown, so each test gets its own server on a free
     * port and its own sign-in.
     */
    private lateinit var backend: MediaTestSupport

    @Before
    fun setUp() {
        backend = MediaTestSupport()
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun theFieldPlaysAndPausesThroughTheAudioService() {
        val url = backend.url("media/audio/briefing.wav")
        // The same control JSON is embedded in the screen content and parsed again for
        // AudioAction, so both see identical Id, Url and AudioId values.
        val control = """{"Type": "Audio", "Id": "briefing", "Url": "$url", "AudioId": "briefing"}"""
        // The screen's ViewModelName must match the view model's Name, and the !! fails the test
        // at once if create returns null.
        val app = AppDefinition.create(JSONObject("""
            {"Name": "Audio", "Id": "AudioTest", "Version": "1", "EngineVersion": "7", "InitialScreen": "Main",
             "ViewModels": [{"Name": "Briefing", "DataFields": [{"Name": "Title", "IsList": false, "Type": "string"}], "Actions": []}],
             "Screens": [{"Name": "Main", "ViewModelName": "Briefing", "Content": {"Content": [$control]}}]}
        """), null)!!
        val host = Robolectric.buildActivity(PrilavikActivity::class.java).setup().get()
        val field = AudioField(host, app, AudioAction(JSONObject(control), 7, null), app.viewModel)
        host.setContentView(field)

        // Rendering the field connects to the service.
        val connection = AudioConnection.obtain(host.applicationContext, ComponentName(host, AudioService::class.java))
        waitUntil { connection.connected.value == true }

        val playPause = field.findViewById<ImageView>(R.id.play_pause)
        // Drawables are compared by constantState, because getDrawable builds a new Drawable on
        // each call while those from one resource share their constant state.
        val pauseIcon = ContextCompat.getDrawable(host, R.drawable.ic_pause_white_24dp)!!.constantState
        val playIcon = ContextCompat.getDrawable(host, R.drawable.ic_play_arrow_white_24dp)!!.constantState
        playPause.performClick()
        // Each round moves Robolectric's clock on by 100 ms, so playback work scheduled for later
        // comes due; with the default zero step only already-queued work would run.
        waitUntil(step = Duration.ofMillis(100)) { connection.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING }
        waitUntil(step = Duration.ofMillis(100)) { playPause.drawable?.constantState == pauseIcon }
        // The 5-second recording: its length on the bar, the position moving on.
        waitUntil(step = Duration.ofMillis(100)) { field.findViewById<SeekBar>(R.id.progress).max == 5 }
        waitUntil(step = Duration.ofMillis(100)) { field.findViewById<TextView>(R.id.time_passed).text.toString() != "00:00" }
        // The minus prefix holds for any remaining time under ten seconds, so the check does not
        // depend on how far playback has got.
        assertTrue(field.findViewById<TextView>(R.id.time_remaining).text.startsWith("-00:0"))

        // The same button now pauses, since it toggles on the current state.
        playPause.performClick()
        waitUntil(step = Duration.ofMillis(100)) { connection.playbackState.value?.state == PlaybackStateCompat.STATE_PAUSED }
        waitUntil(step = Duration.ofMillis(100)) { playPause.drawable?.constantState == playIcon }
        // The metadata reaches the controller through RoutedMediaSession.setMetadata, so this
        // shows the service was given this field's address.
        assertEquals(url, connection.metadata.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
    }
}
