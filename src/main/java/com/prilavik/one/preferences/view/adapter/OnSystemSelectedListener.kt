/*
 * Defines the callback through which a systems list reports the BackendSystem a user picked.
 */
package com.prilavik.one.preferences.view.adapter

import com.prilavik.one.data.BackendSystem

internal interface OnSystemSelectedListener {
    fun onSystemSelected(system: BackendSystem)
}
