/*
 * Adds Android lifecycle and state-saving hooks to Activatable's activation contract.
 */
package com.prilavik.one.views

import android.os.Bundle

interface LifecycleCallbacks : Activatable {
	fun onSaveInstanceState(bundle: Bundle)
	fun onResume()
	fun onPause()
	fun onStart()
	fun onStop()
	fun onLowMemory()
	fun onDestroy()
}
