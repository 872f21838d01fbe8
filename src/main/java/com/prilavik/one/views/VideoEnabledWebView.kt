package com.prilavik.one.views

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * WebView whose HTML5 videos can be shown full screen through a [FullScreenChromeClient].
 */
class VideoEnabledWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr)
