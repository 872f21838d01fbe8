/*
 * Pairs a string body with the response it came from, if any.
 */
package com.prilavik.one.http

import okhttp3.Response

data class StringResult(override val response: Response?, override val data: String) : Result<String>(response, data) {
}
