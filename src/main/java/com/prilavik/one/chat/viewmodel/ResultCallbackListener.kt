/*
 * Adapts the Twilio chat CallbackListener to two lambdas, forwarding a success result or error
 * info to the matching callback.
 */
package com.prilavik.one.chat.viewmodel

import com.twilio.chat.CallbackListener
import com.twilio.chat.ErrorInfo

/**
 * Both callbacks default to no-ops, so callers can supply only the one they need.
 */
class ResultCallbackListener<T>(private val failCallback: (ErrorInfo) -> Unit = {}, private val successCallback: (T) -> Unit = {}) : CallbackListener<T>() {

    override fun onSuccess(result: T) {
        successCallback(result)
    }

    override fun onError(errorInfo: ErrorInfo) {
        failCallback(errorInfo)
    }
}
