/*
 * Opens ImageZoomActivity on a PNG from the test server. Zooming stays off while the picture loads
 * and turns on once the buffering bar is gone. The loaded drawable keeps the picture's 3:2 shape
 * and fits within one and a half screen widths. A set scale holds, and the close button finishes
 * the activity.
 */
package com.prilavik.one.media

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import com.github.chrisbanes.photoview.PhotoView
import com.prilavik.one.R
import com.prilavik.one.activities.ImageZoomActivity
import com.prilavik.one.media.MediaTestSupport.Companion.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The image viewer: loads the server's picture (with the token) and lets it be zoomed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageZoomActivityTest {
    /**
     * A new server and sign-in per test, closed in tearDown.
     */
    private lateinit var backend: MediaTestSupport

    @Before
    fun setUp() {
        backend = MediaTestSupport()
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun thePictureOpensZoomable() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ImageZoomActivity::class.java)
            .putExtra("com.prilavik.one.EXTRA_IMAGE_URL", backend.url("media/images/site-plan.png"))
        val zoom = Robolectric.buildActivity(ImageZoomActivity::class.java, intent).setup().get()
        val photo = zoom.findViewById<PhotoView>(R.id.photo_view)
        // Zooming is off until the full picture is in.
        assertTrue(!photo.canZoom())

        // Steps the clock 100 ms a round so the load's scheduled work comes due; the bar becoming
        // GONE marks the load as done.
        waitUntil(step = Duration.ofMillis(100)) { zoom.findViewById<ProgressBar>(R.id.buffering).visibility == View.GONE }
        assertTrue(photo.canZoom())
        // The 1200x800 picture, kept within 1.5 screens.
        val width = photo.drawable.intrinsicWidth
        val height = photo.drawable.intrinsicHeight
        // 1200 / 800 = 1.5; the 0.02 tolerance allows for rounding if the picture was scaled down.
        assertEquals(1.5f, width.toFloat() / height, 0.02f)
        assertTrue(width <= zoom.resources.displayMetrics.widthPixels * 1.5f)

        // false means no animation, so the scale applies at once and can be read back.
        photo.setScale(2f, false)
        assertEquals(2f, photo.scale, 0.01f)
        zoom.findViewById<View>(R.id.close_button).performClick()
        assertTrue(zoom.isFinishing)
    }
}
