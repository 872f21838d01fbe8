package com.prilavik.one.views

import android.os.Bundle

/**
 * Extends Activatable, so implementers also provide activate and deactivate alongside the state
 * and lifecycle hooks.
 */
internal interface LifecycleCallbacks : Activatable {
	fun onRestoreState(bundle: Bundle)
	fun onResume()
	fun onPause()
	fun onStart()
	fun onStop()
}
