/*
 * Carries a parsed JSON object, its response and a cache flag; jsonObject returns the same object
 * as data.
 */
package com.prilavik.one.http

import okhttp3.Response

import org.json.JSONObject

data class JsonObjectResult(override val response: Response?, override val data: JSONObject, val isFromCache: Boolean) : Result<JSONObject>(response, data) {
    val jsonObject: JSONObject
        get() = data
}
