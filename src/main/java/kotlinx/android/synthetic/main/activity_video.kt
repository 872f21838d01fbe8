// Stands in for the view accessors kotlin-android-extensions generated for layout activity_video.
package kotlinx.android.synthetic.main.activity_video

import android.app.Activity
import android.widget.ImageButton
import android.widget.ProgressBar
import com.google.android.exoplayer2.ui.PlayerView
import com.prilavik.one.R

/**
 * Every read looks the view up again by id in the activity's hierarchy.
 */
val Activity.video_player: PlayerView get() = findViewById(R.id.video_player)
val Activity.back_button: ImageButton get() = findViewById(R.id.back_button)
val Activity.refresh_button: ImageButton get() = findViewById(R.id.refresh_button)
/**
 * Another property named buffering exists on Activity in a different package, and the import
 * chooses which one is used.
 */
val Activity.buffering: ProgressBar get() = findViewById(R.id.buffering)
