/*
 * Holds just a response; its data is always null.
 */
package com.prilavik.one.http

import okhttp3.Response

data class UnparsedResult(override val response: Response?) : Result<Any>(response, null) {
}
