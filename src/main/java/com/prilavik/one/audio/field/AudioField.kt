/*
 * Builds an audio control row that plays, pauses and seeks audio handled by AudioService. render
 * inflates the layout, gets an AudioConnection to the service, wraps it in an AudioViewModel and
 * ties that model's live values to the time labels, SeekBar, play button and buffering indicator.
 * Observers and the seek listener are attached only when the context is a FragmentActivity, and
 * the auth listener further casts it to PrilavikActivity. bindData hands the current track to the
 * model, so it must run after render.
 */
package com.prilavik.one.audio.field

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.prilavik.one.R
import com.prilavik.one.audio.session.AudioConnection
import com.prilavik.one.audio.session.AudioViewModel
import com.prilavik.one.audio.services.AudioService
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.control.AudioAction
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.views.FieldView
import com.prilavik.one.views.OneControlView
import kotlinx.android.synthetic.main.app_audio_field.view.*
import java.util.Formatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Provides combined play/pause and seeking for audio played through [AudioService].
 */
class AudioField(context: Context, cloudApplication: AppDefinition, oneControl: AudioAction, viewModel: ViewModel?)
    : OneControlView<AudioAction>(context, cloudApplication, oneControl, viewModel), FieldView {

    /**
     * Set in render; calling bindData before render throws UninitializedPropertyAccessException.
     */
    private lateinit var audioViewModel: AudioViewModel

    @SuppressLint("SetTextI18n")
    override fun render() {
        LinearLayout.inflate(context, R.layout.app_audio_field, this)
        background = ContextCompat.getDrawable(context, R.drawable.audio_control_background)

        // Connect to the AudioService:
        val audioConnection = AudioConnection.obtain(context.applicationContext, ComponentName(context, AudioService::class.java))
        audioViewModel = AudioViewModel(oneControl, audioConnection)

        // Style SeekBar:
        progress.progressBackgroundTintList = ColorStateList.valueOf(0xff939393.toInt())
        progress.progressTintList = ColorStateList.valueOf(0xffa7a7a7.toInt())
        play_pause.setOnClickListener {
            audioViewModel.togglePlayback()
        }

        (context as? FragmentActivity)?.let { activity ->
            time_passed.text = "0:00"
            time_remaining.text = "-00:00"

            // The SeekBar works in whole seconds: a duration of 185400 ms becomes a max of 185.
            // Null or negative durations leave the max unchanged.
            audioViewModel.duration.observe(activity, Observer { duration ->
                duration ?: return@Observer
                if (duration < 0) return@Observer
                progress.max = (duration / 1000.0).roundToInt()
            })

            audioViewModel.remainingTime.observe(activity, Observer { remainingTime ->
                remainingTime ?: return@Observer
                time_remaining.text = "-${formatTime(remainingTime)}"
            })

            audioViewModel.position.observe(activity, Observer { position ->
                position ?: return@Observer
                // Uses the same seconds scale as the max so the thumb matches; 61500 ms rounds to
                // 62, while formatTime truncates and shows 01:01.
                progress.progress = (position / 1000.0).roundToInt()
                time_passed.text = formatTime(position)
            })

            audioViewModel.playing.observe(activity, Observer { playing ->
               if (playing == true) {
                   play_pause.setImageResource(R.drawable.ic_pause_white_24dp)
               } else {
                   play_pause.setImageResource(R.drawable.ic_play_arrow_white_24dp)
               }
            })

            audioViewModel.buffering.observe(activity, Observer { isBuffering ->
                if (isBuffering == true) {
                    // INVISIBLE keeps the label's space, so the row layout stays put while the
                    // buffering indicator shows in its place.
                    time_passed.visibility = View.INVISIBLE
                    buffering.visibility = View.VISIBLE
                } else {
                    time_passed.visibility = View.VISIBLE
                    buffering.visibility = View.GONE
                }
            })

            (activity as PrilavikActivity).addAuthStateListener { enabled ->
                if (audioViewModel.enabled.value != enabled) {
                    audioViewModel.enabled.value = enabled
                }
            }

            audioViewModel.enabled.observe(activity, Observer {
                // Only an explicit false greys the button; null or true clears the filter.
                if(it == false){
                    play_pause.setColorFilter(0xff777777.toInt())
                }else{
                    play_pause.clearColorFilter()
                }
            })

            // Seek when the user scrubs
            progress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(p0: SeekBar?) {}
                override fun onStopTrackingTouch(p0: SeekBar?) {}
                override fun onProgressChanged(p0: SeekBar?, position: Int, p2: Boolean) {
                    // The third argument reports whether the user moved the thumb; without this
                    // check the position observer's own progress updates would trigger seeks. The
                    // position passed on is in the bar's seconds.
                    if (!p2) return
                    audioViewModel.seekTo(position)
                }
            })
        }
    }

    /**
     * Binds here are left to the audio connection
     */
    override fun bindData() {
        // viewModel may be null and is passed through as it is.
        audioViewModel.currentTrack.value = viewModel
    }

    private fun formatTime(position: Long): String {
        val sb = StringBuilder()
        val formatter = Formatter(sb, Locale.getDefault())
        // Converts milliseconds to h:mm:ss, or mm:ss under an hour: 3725000 ms gives 1:02:05, and
        // 65000 ms gives 01:05.
        val totalSeconds = position / 1000

        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600

        sb.setLength(0)
        return if (hours > 0) {
            formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            formatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }
}
