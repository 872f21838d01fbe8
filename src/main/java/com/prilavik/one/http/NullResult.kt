/*
 * Marks a response whose data is null, keeping the response and a cache flag.
 */
package com.prilavik.one.http

import okhttp3.Response

data class NullResult(override val response: Response?, val isFromCache: Boolean) : Result<Any>(response, null) {
}
