/*
 * Contract for objects that can be switched between active and inactive states.
 */
package com.prilavik.one.views

interface Activatable {

	fun activate()

	fun deactivate()
}
