// Stands in for the view accessors kotlin-android-extensions generated for layout app_audio_field (View receiver).
package kotlinx.android.synthetic.main.app_audio_field.view

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.prilavik.one.R

/**
 * Called on the view the layout was inflated into. Every read searches that view's subtree again.
 */
val View.progress: SeekBar get() = findViewById(R.id.progress)
val View.play_pause: ImageView get() = findViewById(R.id.play_pause)
val View.time_passed: TextView get() = findViewById(R.id.time_passed)
val View.time_remaining: TextView get() = findViewById(R.id.time_remaining)
/**
 * The view extension with the same name in app_audio_field is distinct from the Activity ones for
 * other layouts.
 */
val View.buffering: ProgressBar get() = findViewById(R.id.buffering)
