// Stands in for the view accessors kotlin-android-extensions generated for layout activity_image_zoom.
package kotlinx.android.synthetic.main.activity_image_zoom

import android.app.Activity
import android.widget.ImageButton
import android.widget.ProgressBar
import com.github.chrisbanes.photoview.PhotoView
import com.prilavik.one.R

/**
 * Finds nothing until the activity has set its content view.
 */
val Activity.close_button: ImageButton get() = findViewById(R.id.close_button)
/**
 * A property with the same name exists for activity_video. The import decides which one is meant.
 */
val Activity.buffering: ProgressBar get() = findViewById(R.id.buffering)
val Activity.photo_view: PhotoView get() = findViewById(R.id.photo_view)
