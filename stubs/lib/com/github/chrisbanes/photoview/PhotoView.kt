// Stands in for com.github.chrisbanes.photoview.PhotoView of PhotoView 2.x (not served): the served PhotoView 1.2.4
// view (uk.co.senab.photoview.PhotoView) under the 2.x name; setZoomable and the image setters are its own.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet

/**
 * Takes only a Context and AttributeSet, unlike PhotoView 2.x, which also has a Context-only
 * constructor and one with a style.
 */
class PhotoView(context: Context, attrs: AttributeSet?) : uk.co.senab.photoview.PhotoView(context, attrs)
