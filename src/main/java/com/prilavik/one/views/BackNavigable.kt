/*
 * Lets a view report whether it can step back, and take that step.
 */
package com.prilavik.one.views

interface BackNavigable {
    fun canNavigateBack(): Boolean
    fun navigateBack()
}
