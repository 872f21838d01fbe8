package com.prilavik.one.utils

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads values from JSON without throwing: a missing key and a JSON null both read as null.
 */
object JsonUtils {
    /** The value as text (numbers and booleans too), or null. */
    @JvmStatic
    fun getString(json: JSONObject, key: String): String? = if (json.isNull(key)) null else json.optString(key)

    /**
     * The default applies only when the key is missing or null, not when the text is empty.
     */
    @JvmStatic
    fun getString(json: JSONObject, key: String, default: String): String = getString(json, key) ?: default

    /** Like getString, but an empty text also reads as null. */
    @JvmStatic
    fun optString(json: JSONObject, key: String): String? = getString(json, key)?.takeIf { it.isNotEmpty() }

    /** The text, or an empty one. */
    @JvmStatic
    fun readString(json: JSONObject, key: String): String = getString(json, key, "")

    /** The raw value (JSONObject, JSONArray, String, number or Boolean), or null. */
    @JvmStatic
    fun getValue(json: JSONObject, key: String): Any? = if (json.isNull(key)) null else json.opt(key)
}

/**
 * This behaves the same as JsonUtils.getString.
 */
fun JSONObject.optStringOrNull(key: String): String? = JsonUtils.getString(this, key)

/** Maps each element, read as a JSONObject, of the array. */
fun <T> JSONArray.map(transform: (JSONObject) -> T): List<T> = (0 until length()).map { transform(getJSONObject(it)) }
