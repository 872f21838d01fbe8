/*
 * Gets the device position for the map controls of one activity, asking for the fine-location
 * permission when it is missing and queuing map requests until a position is available.
 * requestLocation tries the last known location first; if there is none, it writes 0.0/0.0 into
 * the view model and queues the request. A permission grant, a re-request or a location update
 * callback later drains that queue, writing the coordinates and posting a camera move to the main
 * thread. The permissionRequestPending and locationUpdatesRequested flags keep the permission
 * prompt and the settings check from being started again while one is outstanding.
 */
package com.prilavik.one.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.prilavik.one.R
import com.prilavik.one.control.MapElement
import com.prilavik.one.data.ViewModel
import com.prilavik.one.dialog.MessageQueue
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.WeakHashMap

/**
 * Handles the location permission and the collection of the user's position through the
 * FusedLocationProviderClient on behalf of the MapElements of an activity. Its coroutines are
 * cancelled when the activity is destroyed.
 *
 * Obtain a PermissionsDelegate for a given activity through PermissionsDelegate.getInstance(activity).
 *
 */
class PermissionsDelegate private constructor(private val activity: AppCompatActivity) :
    LocationCallback() {
    /**
     * The init block throws for any activity that does not implement this interface.
     */
    interface HasPermissionsDelegate : ActivityCompat.OnRequestPermissionsResultCallback

    /**
     * Holds the arguments of a requestLocation call that got no location, so
     * dispatchPendingMapRequests can replay updateMapForLocation for it. It is not a data class,
     * so two requests with equal arguments are both kept in the set.
     */
    private class PendingMapRequest(
        val mMapDelegate: MapDelegate,
        val mMapControl: MapElement,
        val mViewModel: ViewModel
    )

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(activity)
    private val locationSettingsClient: SettingsClient = LocationServices.getSettingsClient(activity)
    /**
     * Filled by requestLocation when no location is known. Emptied by dispatchPendingMapRequests
     * or by the cancel button of the settings dialog. It is not synchronized and is touched from
     * main-thread coroutines and callbacks.
     */
    private val pendingMapRequests = mutableSetOf<PendingMapRequest>()
    /**
     * Maps whose ready callback came while the permission was missing. disablePendingMaps empties
     * it, and so does a denial without a rationale.
     */
    private val pendingMapDelegates = mutableSetOf<MapDelegate>()
    /**
     * Map camera moves go through this handler, so they run on the main thread even when a caller
     * is elsewhere.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set when getLocation starts a settings check, and reset only by reRequestLocationPermission
     * with LOCATION_UPDATES_REQUEST_CODE. While it is true, a missing last location triggers no
     * new check or subscription.
     */
    private var locationUpdatesRequested = false
    /**
     * Set when checkLocationPermission launches the system prompt and cleared when the
     * LOCATION_REQUEST_CODE result arrives. Without it, every caller would launch another prompt.
     */
    private var permissionRequestPending = false

    /**
     * Implementing objects should still call removeLocationUpdates manually; the delegate only
     * cancels its coroutines when the activity is destroyed.
     */
    private val job = Job() // Parent of all jobs the class will launch.
    /**
     * Launched coroutines run on the main thread as children of job, so cancelling job in
     * onDestroy ends any of them still suspended in getLocation.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    init {
        if (activity !is HasPermissionsDelegate) {
            throw IllegalArgumentException("Called PermissionsDelegate Constructor from an Activity not implementing HasPermissionsDelegate.")
        }

        activity.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                job.cancel()
                // Uses the same lock as getInstance, so a destroyed activity's entry cannot be
                // removed while another thread is creating it.
                synchronized(PermissionsDelegate::class.java) { activityDelegates.remove(activity) }
            }
        })
    }

    fun stopLocationUpdates() {
        removeLocationUpdates()
    }

    /**
     * Returns the launched Job. The map is updated at once when a last location exists; otherwise
     * the request waits in pendingMapRequests for a later location.
     */
    fun requestLocation(
        mapDelegate: MapDelegate,
        mapControl: MapElement,
        viewModel: ViewModel
    ): Job =
        scope.launch {
            // The labelled return ends the coroutine here, so a request that got a location is
            // never queued.
            getLocation(skipPermissionCheck = false)?.apply {
                updateMapForLocation(this, mapDelegate, mapControl, viewModel)
                return@launch
            }

            // A null result means either no permission or no last location. The view model then
            // holds 0.0, 0.0 until a real position is dispatched.
            putLocationIntoViewModel(mapControl, 0.0, 0.0, viewModel)
            pendingMapRequests.add(PendingMapRequest(mapDelegate, mapControl, viewModel))
        }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == LOCATION_REQUEST_CODE) {
            permissionRequestPending = false
            // indexOf gives -1 when fine location is absent, and getOrNull(-1) is null, which
            // counts as denied. Example: permissions [COARSE, FINE] with grantResults [0, -1]
            // reads index 1, gets -1 (denied), and is therefore not granted.
            if (grantResults.getOrNull(permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)) == PackageManager.PERMISSION_GRANTED) {
                scope.launch {
                    // The check is skipped because the grant was just reported, which avoids
                    // launching another prompt.
                    getLocation(skipPermissionCheck = true)?.also { dispatchPendingMapRequests(it) }
                    disablePendingMaps()
                }
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The same request code is reused, so the settings screen opened from the dialog
                // reports back under LOCATION_REQUEST_CODE.
                showSettingsDialog(R.string.location_permission_rationale, requestCode)
            } else {
                // Only the waiting maps are dropped here; queued requests in pendingMapRequests
                // stay.
                pendingMapDelegates.clear()
            }
        }
    }

    fun onMapReady(map: MapDelegate.MapDelegateListener) {
        val mapDelegate = map.mapDelegate

        // Besides answering, checkLocationPermission starts the permission prompt when the
        // permission is missing and no prompt is pending.
        if (checkLocationPermission(LOCATION_REQUEST_CODE)) {
            mapDelegate.setMyLocationEnabled(false)
        } else {
            pendingMapDelegates.add(mapDelegate)
        }
    }

    /**
     * Handles the two request codes this class starts activities with: the app settings screen
     * (LOCATION_REQUEST_CODE) and the location settings resolution
     * (LOCATION_UPDATES_REQUEST_CODE).
     */
    fun reRequestLocationPermission(requestCode: Int) {
        when (requestCode) {
            LOCATION_REQUEST_CODE -> {
                if (checkLocationPermission(requestCode)) {
                    scope.launch {
                        disablePendingMaps()
                        getLocation(skipPermissionCheck = true)?.also { dispatchPendingMapRequests(it) }
                    }
                }
            }
            // Clearing the flag lets the next missing last location run the settings check again.
            LOCATION_UPDATES_REQUEST_CODE -> locationUpdatesRequested = false
        }
    }


    /**
     * Posted through mainHandler so that camera movement and the location layer are changed on the
     * main thread.
     */
    private class MapMoveRunnable(
        private val mapDelegate: MapDelegate,
        private val location: Location
    ) : Runnable {
        override fun run() {
            mapDelegate.moveCamera(LatLng(location.latitude, location.longitude))
            mapDelegate.setMyLocationEnabled(true)
        }
    }

    private fun updateMapForLocation(
        location: Location,
        mapDelegate: MapDelegate,
        mapControl: MapElement,
        viewModel: ViewModel
    ) {
        putLocationIntoViewModel(mapControl, location.latitude, location.longitude, viewModel)
        mainHandler.post(MapMoveRunnable(mapDelegate, location))
    }

    private fun putLocationIntoViewModel(mapControl: MapElement,
                                         latitude: Double,
                                         longitude: Double,
                                         viewModel: ViewModel) {
        val keyLat = mapControl.currentLatitude
        val keyLng = mapControl.currentLongitude

        // A control without both key names gets no view model write; only the camera moves.
        if (!keyLat.isNullOrEmpty() && !keyLng.isNullOrEmpty()) {
            viewModel.setValue(keyLat, latitude)
            viewModel.setValue(keyLng, longitude)
        }
    }

    /**
     *  The permission is checked here unless the caller already knows it has been granted,
     *  so the MissingPermission Lint warning is suppressed.
     */
    @SuppressLint("MissingPermission")
    internal suspend fun getLocation(skipPermissionCheck: Boolean): Location? {
        // Returns null while the permission is missing; the prompt has been launched by
        // checkLocationPermission at this point.
        if (!skipPermissionCheck && !checkLocationPermission(LOCATION_REQUEST_CODE))
            return null

        // Bridges the Task callback into the coroutine; LocationTaskListener resumes it with null
        // on failure.
        val location = suspendCoroutine<Location?> { continuation ->
            fusedLocationClient.lastLocation.addOnCompleteListener(activity, LocationTaskListener(continuation))
        }

        // Even when a settings check is started, this call still returns null. A position found
        // later arrives through onLocationResult and goes to the queued requests.
        if (location == null && !locationUpdatesRequested) {
            locationUpdatesRequested = true
            val locationSettingsRequest = LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.create()).build()
            locationSettingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnCompleteListener(activity, SettingsResolutionListener(this))
        }

        return location
    }

    private fun disablePendingMaps() {
        for (mapDelegate in pendingMapDelegates) {
            mapDelegate.setMyLocationEnabled(false)
        }

        pendingMapDelegates.clear()
    }

    /**
     * Every queued request receives the same location and the queue is then emptied, so a request
     * is served at most once.
     */
    private fun dispatchPendingMapRequests(location: Location) {
        for (pendingMapRequest in pendingMapRequests) {
            updateMapForLocation(
                location,
                pendingMapRequest.mMapDelegate,
                pendingMapRequest.mMapControl,
                pendingMapRequest.mViewModel
            )
        }

        pendingMapRequests.clear()
    }

    private fun checkLocationPermission(requestCode: Int): Boolean {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returns false without a second prompt while one is already showing.
            if (!permissionRequestPending) {
                permissionRequestPending = true
                // Both coarse and fine location are requested, but only fine location is checked
                // above and in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                    activity,
                    LOCATION_PERMISSIONS, requestCode
                )
            }
            return false
        }

        return true
    }

    private class LocationTaskListener(private val continuation: Continuation<Location?>) :
        OnCompleteListener<Location?> {
        override fun onComplete(task: Task<Location?>) {
            // A failed lookup (no location service on the device) counts as no known location.
            continuation.resume(if (task.isSuccessful) task.result else null)
        }
    }

    private class SettingsResolutionListener(
        private val permissionsDelegate: PermissionsDelegate
    ) : OnCompleteListener<LocationSettingsResponse> {
        override fun onComplete(task: Task<LocationSettingsResponse>) {
            try {
                task.getResult(ApiException::class.java)
                // Location settings are satisfied, there is just no last known location.
                // We don't have to prompt for user input...
                permissionsDelegate.fusedLocationClient.requestLocationUpdates(
                    LocationRequest.create(), permissionsDelegate, Looper.getMainLooper())
            } catch (exception: ApiException) {
                // Any status code other than RESOLUTION_REQUIRED is ignored, and no location
                // updates are requested for it.
                when (exception.statusCode) {
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                        try {
                            // Updates are requested before the resolution dialog is shown, so the
                            // subscription is in place whatever the user picks there.
                            permissionsDelegate.fusedLocationClient.requestLocationUpdates(
                                LocationRequest.create(), permissionsDelegate, Looper.getMainLooper())

                            // A RESOLUTION_REQUIRED status from the settings client comes as a
                            // ResolvableApiException, which this cast relies on.
                            val resolvable = exception as ResolvableApiException
                            resolvable.startResolutionForResult(
                                permissionsDelegate.activity, LOCATION_UPDATES_REQUEST_CODE)
                            // ^ Prompts the dialog to turn on location settings...
                        } catch (e: IntentSender.SendIntentException) {
                            AppLog.warn("Unable to start location setting dialog.", e)
                        }
                }
            }
        }
    }

    /**
     * The first update carrying a location drains the queue and unsubscribes. Results with a null
     * location leave the subscription running.
     */
    override fun onLocationResult(result: LocationResult) {
        val location = result.lastLocation

        if (location != null) {
            dispatchPendingMapRequests(location)
            removeLocationUpdates()
        }
    }

    private fun removeLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(this)
    }

    /**
     * Occurs when a location permission which the application requires is denied.
     */
    private fun showSettingsDialog(messageRes: Int, requestCode: Int) {
        MessageQueue.showDialogRes(
            null, messageRes,
            R.string.ok_text,
            {
                // Opens this app's details page in system settings, where a permission denied for
                // good can be granted by hand.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", activity.packageName, null)
                intent.data = uri
                activity.startActivityForResult(intent, requestCode)
            },
            R.string.cancel_text,
            {
                // Cancelling drops both queues. Waiting maps then keep their current location
                // state, and queued view model entries keep 0.0, 0.0.
                pendingMapDelegates.clear()
                pendingMapRequests.clear()
            }
        )
    }

    companion object {
        private val LOCATION_PERMISSIONS =
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        /**
         * These two codes let onRequestPermissionsResult and reRequestLocationPermission tell a
         * permission round-trip from a location settings resolution.
         */
        private const val LOCATION_REQUEST_CODE = 42
        private const val LOCATION_UPDATES_REQUEST_CODE = 44

        /**
         * Keys are held weakly, and onDestroy also removes the entry, so a delegate does not keep
         * its activity alive.
         */
        private val activityDelegates = WeakHashMap<Activity, PermissionsDelegate>()

        @JvmStatic
        fun getInstance(activity: AppCompatActivity): PermissionsDelegate {
            // Double-checked lookup: the unsynchronized read serves the common case and the second
            // read inside the lock keeps two threads from creating two delegates for one activity.
            // The entry is removed when the activity is destroyed, so both can be collected.
            return activityDelegates[activity] ?: synchronized(PermissionsDelegate::class.java) {
                activityDelegates[activity] ?: (PermissionsDelegate(activity).also { activityDelegates[activity] = it })
            }
        }
    }
}
