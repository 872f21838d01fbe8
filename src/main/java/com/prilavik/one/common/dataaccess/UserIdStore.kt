/*
 * Caches the user id in memory and saves it in SecurePreferences under one key. The first read
 * also copies any value found under the older key to the new key, then deletes the old key. Reads
 * and writes are synchronized on the object, and encodedUserId returns the id passed through
 * Uri.encode.
 */
package com.prilavik.one.common.dataaccess

import android.net.Uri
import com.prilavik.one.utils.SecurePreferences

object UserIdStore {

    private var userIdCache: String? = null

    @Synchronized
    private fun loadUserId(): String? {
        if (userIdCache == null) {
            //Moves user id from previous location to new location
            val oldValue = SecurePreferences.getString("UserEmailAddress", null)
            oldValue?.let {
                SecurePreferences.edit().apply {
                    putString("com.prilavik.one.PREF_KEY_USER_ID", it)
                }.apply()
            }

            // The old value is the default, so the moved id is still returned if the new key reads
            // as absent.
            userIdCache = SecurePreferences.getString("com.prilavik.one.PREF_KEY_USER_ID", oldValue)
            //Removes no longer used saved value
            SecurePreferences.edit().apply {
                remove("UserEmailAddress")
            }.apply()
        }

        return userIdCache
    }

    @Synchronized
    private fun storeUserId(userId: String?) {
        SecurePreferences.edit().apply {
            putString("com.prilavik.one.PREF_KEY_USER_ID", userId)
        }.apply()

        userIdCache = userId
    }

    val encodedUserId: String?
        get() = loadUserId()?.let { Uri.encode(it) }

    fun setUserId(value: String?) {
        storeUserId(value)
    }
}
