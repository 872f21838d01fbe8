package com.prilavik.one.utils

import android.annotation.SuppressLint
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

/**
 * Holds a map view's GoogleMap once it is ready; camera moves and the my-location layer asked for
 * before then are applied when it arrives.
 */
class MapDelegate(val listener: MapDelegateListener) {

    /**
     * A map view that works through a [MapDelegate].
     */
    interface MapDelegateListener {
        val mapDelegate: MapDelegate
    }

    /**
     * The map stays null until onMapReady. Until then, requests are only stored.
     */
    private var map: GoogleMap? = null
    private var pendingCamera: LatLng? = null
    /**
     * Only the latest request made before the map was ready is kept.
     */
    private var pendingMyLocation: Boolean? = null

    fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        // The map is set first, so these calls go to the map instead of back into the pending
        // fields.
        pendingCamera?.let { moveCamera(it) }
        pendingMyLocation?.let { setMyLocationEnabled(it) }
        pendingCamera = null
        pendingMyLocation = null
    }

    fun moveCamera(position: LatLng) {
        // The request is stored and the method returns. It is applied in onMapReady.
        val map = map ?: return run { pendingCamera = position }
        map.moveCamera(CameraUpdateFactory.newLatLng(position))
    }

    /**
     * Callers enable it only once the location permission is granted.
     */
    @SuppressLint("MissingPermission")
    fun setMyLocationEnabled(enabled: Boolean) {
        val map = map ?: return run { pendingMyLocation = enabled }
        map.isMyLocationEnabled = enabled
    }
}
