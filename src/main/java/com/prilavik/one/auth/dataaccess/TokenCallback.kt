/*
 * Receives the ValidationState that SecurityToken's refresh and authentication checks arrive at.
 */
package com.prilavik.one.auth.dataaccess

import com.prilavik.one.utils.ValidationState

interface TokenCallback {
    fun onState(state: ValidationState)
}
