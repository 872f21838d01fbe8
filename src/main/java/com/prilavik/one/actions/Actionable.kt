package com.prilavik.one.actions

/**
 * What the action helpers report: true when the action ran.
 */
typealias Actionable = Boolean
