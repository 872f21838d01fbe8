package com.prilavik.one.views

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient

/**
 * Chrome client that shows a web page's video full screen: the video view goes into
 * [videoContainer] while [nonVideoView] is hidden, and back again when the video leaves full
 * screen.
 */
class FullScreenChromeClient(
    private val nonVideoView: View,
    private val videoContainer: ViewGroup,
    private val loadingView: View?,
    @Suppress("UNUSED_PARAMETER") webView: VideoEnabledWebView?
) : WebChromeClient() {

    interface ToggleListener {
        fun onToggled(isFullScreen: Boolean)
    }

    private var toggleListener: ToggleListener? = null
    private var videoView: View? = null
    private var videoCallback: CustomViewCallback? = null

    fun setToggleListener(listener: ToggleListener) {
        toggleListener = listener
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        videoView = view
        videoCallback = callback
        // INVISIBLE rather than GONE keeps the page's size while the video covers it.
        nonVideoView.visibility = View.INVISIBLE
        videoContainer.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        videoContainer.visibility = View.VISIBLE
        toggleListener?.onToggled(true)
    }

    override fun onHideCustomView() {
        // With no video shown this does nothing, so repeated hide calls are no-ops.
        val view = videoView ?: return
        videoContainer.removeView(view)
        videoContainer.visibility = View.GONE
        nonVideoView.visibility = View.VISIBLE
        // The callback is told only after the video view is removed and the page is visible again.
        videoCallback?.onCustomViewHidden()
        // Clearing both makes exitFullScreen return false until the next show.
        videoView = null
        videoCallback = null
        toggleListener?.onToggled(false)
    }

    /**
     * With no loading view given, the platform's default is used.
     */
    override fun getVideoLoadingProgressView(): View? = loadingView ?: super.getVideoLoadingProgressView()

    /**
     * Leaves full screen if a video is shown there; false when none is.
     */
    fun exitFullScreen(): Boolean {
        if (videoView == null) return false
        onHideCustomView()
        return true
    }
}
