/*
 * Shows a video thumbnail that opens VideoActivity on tap, passing the resolved video URL,
 * thumbnail URL and video id as extras. render inflates the layout, captures the thumbnail view
 * and sets the click handler. When the host is a PrilavikActivity, render also registers a
 * connection listener that gates taps and dims the play icon. bindData writes into the thumbnail
 * that render captured, so render must run first.
 */
package com.prilavik.one.views

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import com.prilavik.one.R
import com.prilavik.one.activities.VideoActivity
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.VideoElement
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.utils.showToast

class VideoField(
    context: Context,
    videoControl: VideoElement,
    cloudApplication: AppDefinition,
    viewModel: ViewModel?
) : OneControlView<VideoElement>(context, cloudApplication, videoControl, viewModel), FieldView {
    private lateinit var thumbnail: ImageView
    private var alphaCallback: ((Boolean) -> Unit)? = null
    /**
     * Starts false, so taps are ignored until the connection listener reports online. If the
     * context is not a PrilavikActivity, no listener is registered and it stays false.
     */
    private var isEnabled = false

    init {
        setFullWidthLayoutFlag(true)
    }

    override fun render() {
        inflate(context, R.layout.app_video_field, this)
        thumbnail = findViewById(R.id.video_thumbnail)

        setOnClickListener {
            if (!isEnabled) return@setOnClickListener

            // If the URL resolves to null or blank text, a toast is shown and no activity starts.
            // The thumbnail URL and video id are passed even when they resolve to null.
            val videoUrl = viewModel.resolveBindings(oneControl.url)
            if (videoUrl.isNullOrBlank()) {
                showToast(context, R.string.video_could_not_find_url)
                return@setOnClickListener
            }

            val thumbUrl = viewModel.resolveBindings(oneControl.thumbnailUrl)
            val videoId = viewModel.resolveBindings(oneControl.videoId)

            val intent = Intent(context, VideoActivity::class.java)
            intent.putExtra("com.prilavik.one.VideoActivity.EXTRA_VIDEO_URL", videoUrl)
            intent.putExtra("com.prilavik.one.VideoActivity.EXTRA_THUMBNAIL_URL", thumbUrl)
            intent.putExtra("com.prilavik.one.VideoActivity.EXTRA_VIDEO_ID", videoId)
            context.startActivity(intent)
        }

        (context as? PrilavikActivity)?.let { activity ->
            val playIcon = findViewById<ImageView>(R.id.video_play_icon)
            // Dims the play icon and blocks playback while unavailable
            val callback = { isOnline: Boolean ->
                isEnabled = isOnline
                playIcon.imageAlpha = if (isOnline) 255 else 119
            }
            activity.addConnectionListener(callback)
            alphaCallback = callback
        }
    }

    override fun bindData() {
        // Loads an image only when the control has a thumbnail URL and it resolves to non-blank
        // text. Otherwise the thumbnail view is left as inflated.
        oneControl.thumbnailUrl?.let { thumbUrl ->
            viewModel.resolveBindings(thumbUrl)?.let { thumbValue ->
                if (thumbValue.isNotBlank()) {
                    PicassoManager.loadIntoView(thumbnail, thumbValue)
                }
            }
        }
    }
}
