/*
 * Pairs a boolean value with the response it was read from, if any.
 */
package com.prilavik.one.http

import okhttp3.Response

data class BoolResult(override val response: Response?, override val data: Boolean) : Result<Boolean>(response, data) {
}
