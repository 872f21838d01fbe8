/*
 * Carries a parsed JSON array, its response, and whether it came from cache.
 */
package com.prilavik.one.http

import okhttp3.Response

import org.json.JSONArray

data class ArrayResult(override val response: Response?, override val data: JSONArray, val isFromCache: Boolean) : Result<JSONArray>(response, data) {
}
