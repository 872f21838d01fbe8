package com.prilavik.one.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.widget.NestedScrollView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.prilavik.one.utils.MapDelegate

/**
 * Map view that delegates callbacks to a MapDelegate instance and modifies touch behaviour.
 */
class DelegatedMapView(context: Context, attributeSet: AttributeSet) : MapView(context, attributeSet), OnMapReadyCallback, MapDelegate.MapDelegateListener {
    /**
     * Created with this view as its listener, so map callbacks go back through the overrides on
     * this class.
     */
    override val mapDelegate = MapDelegate(this)

    /**
     * Traverse view hierarchy and return scroll parent if found.
     */
    private val scrollParent by lazy {
        // Walks up from this view itself; the lazy value is fixed on first touch, so the view must
        // already be attached by then.
        var result : View = this

        // Traverse up until we have reached the view root or a scroll view
        while (result !is NestedScrollView && result.parent is View) {
            result = result.parent as View
        }

        // Null when the root is reached with no NestedScrollView on the way.
        return@lazy result as? NestedScrollView
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mapDelegate.onMapReady(googleMap)
    }

    init {
        // Call base onCreate, then setup
        super.onCreate(null)
        getMapAsync(this)
    }

    // Following methods overridden to override scroll view behaviour on touch events
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // A scroll parent clears the disallow flag at the end of each gesture, so it is asked
            // again on every down, before it can take over a vertical drag meant to pan the map.
            MotionEvent.ACTION_DOWN -> {
                disallowParentIntercept()
            }
            MotionEvent.ACTION_UP -> {
                disallowParentIntercept()
            }
        }

        return super.dispatchTouchEvent(event)
    }

    private fun disallowParentIntercept() {
        // If inside a scroll view, keep it from intercepting touch events
        scrollParent?.requestDisallowInterceptTouchEvent(true)
    }
}
