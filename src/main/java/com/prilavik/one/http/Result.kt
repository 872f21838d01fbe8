/*
 * Sealed base pairing an optional response with optional, covariant data.
 */
package com.prilavik.one.http

import okhttp3.Response

sealed class Result<out D>(open val response: Response?, open val data: D?) {
}
