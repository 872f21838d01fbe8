/*
 * Shows a map control. render inflates the map layout, applies the control's height and hands the
 * map to the activity's permissions delegate, bindData moves the camera to the bound coordinates,
 * and the host's lifecycle calls are passed on to the map view. Before render has run, mapView is
 * null and every forwarded call does nothing.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.model.LatLng
import com.prilavik.one.R
import com.prilavik.one.control.MapElement
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.utils.PermissionsDelegate

/**
 * Renders a <Map /> control: a map centred on the bound position, showing the user's own position
 * when the control asks for it. The map view follows the host's lifecycle.
 */
@SuppressLint("ViewConstructor")
class MapFieldView(
    context: Context,
    cloudApplication: AppDefinition,
    mapControl: MapElement,
    viewModel: ViewModel?,
    container: FullScreenWebHost
) : OneControlView<MapElement>(context, cloudApplication, mapControl, viewModel), LifecycleCallbacks, FieldView {

    private var mapView: DelegatedMapView? = null

    init {
        setFullWidthLayoutFlag(true)
        // Registers for the host's lifecycle callbacks, which the overrides below pass on to the
        // map.
        container.addLifeCycleListener(this)
    }

    override fun render() {
        inflate(context, R.layout.app_map_field, this)
        val view = findViewById<DelegatedMapView>(R.id.map_view)
        // The height is given in dp and converted to pixels, and 0 or less keeps the layout's own
        // height. Reassigning the params makes the view lay out again.
        if (oneControl.height > 0) {
            view.layoutParams = view.layoutParams.also { it.height = ImageUtils.dpToPx(oneControl.height) }
        }
        mapView = view

        // The activity's permissions delegate asks for the location permission and serves the
        // map's position once it is known.
        val permissionsDelegate = PermissionsDelegate.getInstance(context as AppCompatActivity)
        permissionsDelegate.onMapReady(view)
        if (oneControl.showCurrentPosition) {
            permissionsDelegate.requestLocation(view.mapDelegate, oneControl, viewModel)
        }
    }

    override fun bindData() {
        val latitude = viewModel.resolveBindings(oneControl.latitude)?.toDoubleOrNull()
        val longitude = viewModel.resolveBindings(oneControl.longitude)?.toDoubleOrNull()
        // Both coordinates must resolve and parse as numbers. A latitude of "52.5" with an empty
        // longitude leaves the camera where it was.
        if (latitude != null && longitude != null) {
            mapView?.mapDelegate?.moveCamera(LatLng(latitude, longitude))
        }
    }

    override fun activate() {}

    override fun deactivate() {}

    override fun onSaveInstanceState(bundle: Bundle) {
        mapView?.onSaveInstanceState(bundle)
    }

    override fun onResume() {
        mapView?.onResume()
    }

    override fun onPause() {
        mapView?.onPause()
    }

    override fun onStart() {
        mapView?.onStart()
    }

    override fun onStop() {
        mapView?.onStop()
    }

    override fun onLowMemory() {
        mapView?.onLowMemory()
    }

    override fun onDestroy() {
        mapView?.onDestroy()
    }
}
