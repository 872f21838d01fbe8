/*
 * Keeps string values, such as JSON text, in one process-wide LRU map. setCardDirty reads the
 * cached card stream, parses it, edits one card and stores the whole array back as text.
 */
package com.prilavik.one.utils

import android.util.LruCache
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Cache with Least Recently Used (LRU) eviction policy.
 */
object DataCache {

    /**
     * LruCache's default sizeOf counts each entry as 1, so this limit is a number of entries, not
     * bytes.
     */
    private val cache = LruCache<String, String>(250 * 1024 * 1024)

    fun put(key: String, value: String?) {
        // Keys failing StringUtils.hasText and null values are ignored rather than stored.
        if (StringUtils.hasText(key) && value != null) {
            cache.put(key, value)
        }
    }

    operator fun get(key: String): String? = if (StringUtils.hasText(key)) cache[key] else null

    fun setCardDirty(id: Int, dirty: Boolean) {
        val key = "CARD_STREAM"
        val cache = get(key)

        if (StringUtils.hasText(cache)) {
            try {
                val cards = JSONArray(cache)
                val len = cards.length()

                for (i in 0 until len) {
                    val card: JSONObject = cards.getJSONObject(i)
                    // optInt returns 0 when "Id" is absent, so an id of 0 also matches a card with
                    // no Id.
                    if (card.optInt("Id") == id) {
                        card.put("IsDirty", dirty)
                        cards.put(i, card)
                        break
                    }
                }

                // The array is written back even if no card matched, leaving its content
                // unchanged.
                put(key, cards.toString())
            } catch (e: JSONException) {
                AppLog.error("There was an error updating the card stream data in cache.", e)
            }
        }
    }

    fun remove(key: String) {
        cache.remove(key)
    }

    fun clear() {
        cache.evictAll()
    }
}
