/*
 * Keeps app preferences in two private SharedPreferences files, one holding values encrypted with
 * Crypto and one holding plain values, and exposes each through the SharedPreferences interface.
 * The outer object works on the encrypted file. Its getters first move a key that exists only in
 * the plain file into the encrypted file, then decrypt it. Its SecureEditor encrypts every value
 * and stores numbers and booleans as encrypted strings. MigratingPreferences works the other way:
 * its scalar getters move a key that exists only in the encrypted file into the plain file, and
 * its editor writes plain values. Values that fail to decrypt are logged, removed from the
 * encrypted file, and the caller gets the default.
 */
package com.prilavik.one.utils

import android.content.Context
import android.content.SharedPreferences
import com.prilavik.one.PrilavikOne
import com.prilavik.one.config.AppConfig
import java.security.GeneralSecurityException
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet

/**
 * Singleton implementing SharedPreferences, so it can be passed wherever a SharedPreferences is
 * expected, while its reads and writes target the encrypted store.
 */
object SecurePreferences : SharedPreferences {

    /**
     * Encrypted store; every value written through SecureEditor lands here as an encrypted string
     * or a set of encrypted strings. Both stores are opened on first access of the object, from
     * PrilavikOne.instance.
     */
    private val encPreferences: SharedPreferences =
        PrilavikOne.instance.getSharedPreferences(AppConfig.AppInfo.preferencesName, Context.MODE_PRIVATE)
    /**
     * Plain store whose file name is the encrypted file's name plus ".unenc"; the outer getters
     * drain keys out of it and MigratingPreferences fills it.
     */
    private val unencPreferences: SharedPreferences =
        PrilavikOne.instance.getSharedPreferences(AppConfig.AppInfo.preferencesName + ".unenc", Context.MODE_PRIVATE)

    /**
     * Gives outside code the private MigratingPreferences object, typed only as SharedPreferences.
     */
    val migratingPreferences: SharedPreferences
        get() = MigratingPreferences

    /**
     * String sets are read through getStringSet; every other value is turned into a string before
     * decryption. Entries that fail to decrypt are left out of the result and removed from storage.
     */
    override fun getAll(): Map<String, *> {
        val values = encPreferences.all
        val decValues = HashMap<String, Any?>(values.size)
        values.forEach { (k, v) ->
            try {
                // A set goes through getStringSet, which handles its own decryption failure by
                // removing the key and returning null here, so a failed set is skipped rather than
                // reaching the catch below.
                if (v is Set<*>) getStringSet(k, null)?.let { decValues[k] = it } else decValues[k] = decrypt(v?.toString())
            } catch (e: GeneralSecurityException) {
                AppLog.error("Error decrypting stored value for $k", e, "SecurePreferences")
                edit().remove(k).apply()
            }
        }
        return decValues
    }

    override fun getString(key: String, defValue: String?): String? {
        // Values still kept in the unencrypted storage are moved into the encrypted one first.
        if (key !in encPreferences && key in unencPreferences) {
            val value = unencPreferences.getString(key, defValue)
            unencPreferences.edit().remove(key).apply()
            if (value != null) {
                // apply updates the in-memory map at once, so the encrypted read just below
                // already sees the moved value.
                edit().putString(key, value).apply()
            }
        }
        // A missing key returns defValue without decrypting; a stored string that fails to decrypt
        // is removed so later reads return the default without trying again.
        val value = encPreferences.getString(key, null) ?: return defValue
        return try {
            decrypt(value)
        } catch (e: GeneralSecurityException) {
            AppLog.error("Error decrypting stored value for $key", e, "SecurePreferences")
            edit().remove(key).apply()
            defValue
        }
    }

    /** Reads values from [unencPreferences], first moving a value that only exists in
     * [encPreferences] over to [unencPreferences].*/
    @Suppress("SpellCheckingInspection")
    private object MigratingPreferences : SharedPreferences {

        /**
         * Returns only the plain store, so keys not yet moved out of the encrypted store are
         * absent from the result even though contains reports them.
         */
        override fun getAll(): MutableMap<String, *> {
            return unencPreferences.all
        }

        override fun getString(key: String, defValue: String?): String? {
            // The move happens only when the key is absent from the plain store and present in the
            // encrypted one; a key in both keeps its plain value and the encrypted copy stays.
            if (key in unencPreferences || key !in encPreferences) return unencPreferences.getString(key, defValue)

            // This edit() is the plain store's editor; it is applied in finally even when nothing
            // was put, which is harmless.
            val editor = edit()
            try {
                val encVal = encPreferences.getString(key, null)
                // The encrypted copy is removed before decrypting, so when decryption fails the
                // key ends up in neither store and the default is returned.
                encPreferences.edit().remove(key).apply() // remove the value from the old storage
                val decryptedVal = decrypt(encVal)

                if (decryptedVal != null) {
                    editor.putString(key, decryptedVal)
                }
            } catch (e: Exception) {
                AppLog.warn("There was an error trying to move value for $key from encrypted to unencrypted.", e, "SecurePreferences")
            } finally {
                editor.apply()
            }

            // apply has already updated the in-memory map, so this read returns the moved value.
            return unencPreferences.getString(key, defValue)
        }

        override fun getStringSet(
            key: String?,
            defValues: MutableSet<String>?,
        ): MutableSet<String>? {
            return unencPreferences.getStringSet(key, defValues)
        }

        /**
         * The encrypted value is expected to be the decimal text written by SecureEditor.putInt,
         * e.g. "42" decrypts, parses to 42 and is stored as a plain Int.
         */
        override fun getInt(key: String, defValue: Int): Int {
            if (key in unencPreferences || key !in encPreferences) return unencPreferences.getInt(key, defValue)

            val editor = edit()
            try {
                // A raw non-string value left in the encrypted store makes getString throw
                // ClassCastException before the removal, so that value stays where it is and the
                // plain default is returned.
                val encVal = encPreferences.getString(key, null)
                encPreferences.edit().remove(key).apply() // remove the value from the old storage
                val decryptedVal = decrypt(encVal)

                if (decryptedVal != null) {
                    // Non-numeric text throws NumberFormatException, which is caught below after
                    // the encrypted copy is already gone.
                    editor.putInt(key, decryptedVal.toInt())
                }
            } catch (e: Exception) {
                AppLog.warn("There was an error trying to move value for $key from encrypted to unencrypted.", e, "SecurePreferences")
            } finally {
                editor.apply()
            }

            return unencPreferences.getInt(key, defValue)
        }

        /**
         * Same move as getInt, parsing the decrypted text with toLong, e.g. "10" becomes 10L.
         */
        override fun getLong(key: String, defValue: Long): Long {
            if (key in unencPreferences || key !in encPreferences) return unencPreferences.getLong(key, defValue)

            val editor = edit()
            try {
                val encVal = encPreferences.getString(key, null)
                encPreferences.edit().remove(key).apply() // remove the value from the old storage
                val decryptedVal = decrypt(encVal)

                if (decryptedVal != null) {
                    editor.putLong(key, decryptedVal.toLong())
                }
            } catch (e: Exception) {
                AppLog.warn("There was an error trying to move value for $key from encrypted to unencrypted.", e, "SecurePreferences")
            } finally {
                editor.apply()
            }

            return unencPreferences.getLong(key, defValue)
        }

        /**
         * Same move, parsing with toFloat, e.g. "1.5" becomes 1.5f.
         */
        override fun getFloat(key: String, defValue: Float): Float {
            if (key in unencPreferences || key !in encPreferences) return unencPreferences.getFloat(key, defValue)

            val editor = edit()
            try {
                val encVal = encPreferences.getString(key, null)
                encPreferences.edit().remove(key).apply() // remove the value from the old storage
                val decryptedVal = decrypt(encVal)

                if (decryptedVal != null) {
                    editor.putFloat(key, decryptedVal.toFloat())
                }
            } catch (e: Exception) {
                AppLog.warn("There was an error trying to move value for $key from encrypted to unencrypted.", e, "SecurePreferences")
            } finally {
                editor.apply()
            }

            return unencPreferences.getFloat(key, defValue)
        }

        override fun getBoolean(key: String, defValue: Boolean): Boolean {
            if (key in unencPreferences || key !in encPreferences) return unencPreferences.getBoolean(key, defValue)

            val editor = edit()
            try {
                val encVal = encPreferences.getString(key, null)
                encPreferences.edit().remove(key).apply() // remove the value from the old storage
                val decryptedVal = decrypt(encVal)

                if (decryptedVal != null) {
                    // toBoolean gives true only for "true" in any letter case; any other decrypted
                    // text is stored as false rather than failing.
                    editor.putBoolean(key, decryptedVal.toBoolean())
                }
            } catch (e: Exception) {
                AppLog.warn("There was an error trying to move value for $key from encrypted to unencrypted.", e, "SecurePreferences")
            } finally {
                editor.apply()
            }

            return unencPreferences.getBoolean(key, defValue)
        }

        /**
         * Counts a key still in the encrypted store as present, since the next scalar getter call
         * moves it.
         */
        override fun contains(key: String): Boolean {
            return key in unencPreferences || key in encPreferences
        }

        /**
         * Writes go straight to the plain store; because the getters prefer the plain store, a
         * value put here wins over any copy still in the encrypted store.
         */
        override fun edit(): SharedPreferences.Editor {
            return unencPreferences.edit()
        }

        /**
         * Only plain-store changes are reported, including the additions from the moves above; the
         * removals from the encrypted store are not.
         */
        override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
            unencPreferences.registerOnSharedPreferenceChangeListener(listener)
        }

        override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
            unencPreferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    /**
     * Decrypts each element into a LinkedHashSet, which keeps the stored set's iteration order. If
     * any element fails, the whole key is removed and defValues is returned, never a partial set.
     * There is no move from the plain store here.
     */
    override fun getStringSet(key: String, defValues: MutableSet<String?>?): MutableSet<String?>? {
        val encryptedValues = encPreferences.getStringSet(key, null)
        return if (encryptedValues != null) {
            val decryptValues = LinkedHashSet<String?>()
            try {
                encryptedValues.forEach { stringVal ->
                    decryptValues.add(decrypt(stringVal))
                }

                decryptValues
            } catch (e: GeneralSecurityException) {
                AppLog.error("Error decrypting stored value for $key", e, "SecurePreferences")
                edit().remove(key).apply()
                defValues
            }
        } else {
            defValues
        }
    }

    /**
     * First moves a plain Int into the encrypted store, where SecureEditor writes it as the
     * encrypted text of its decimal form, then reads it back through the string path.
     */
    override fun getInt(key: String, defValue: Int): Int {
        if (key !in encPreferences && key in unencPreferences) {
            val value = unencPreferences.getInt(key, defValue)
            unencPreferences.edit().remove(key).apply()
            edit().putInt(key, value).apply()
        }
        try {
            val value = encPreferences.getString(key, null) ?: return defValue
            return decrypt(value)?.toInt() ?: return defValue
        } catch (e: Exception) {
            // Fallback for any failure above: a raw Int left in the encrypted file makes getString
            // throw ClassCastException, and a failed decrypt or bad number text also lands here. A
            // raw 5 is returned and rewritten encrypted as "5"; a string there makes getInt throw
            // ClassCastException, and the key is removed.
            try {
                val value = encPreferences.getInt(key, defValue)
                edit().putInt(key, value).apply()
                return value
            } catch (e: ClassCastException) {
                AppLog.warn("Stored value for $key couldn't be parsed to an Integer.", e, "SecurePreferences")
                edit().remove(key).apply()
            }
        }
        return defValue
    }

    /**
     * Same steps as getInt with Long values, including the raw-Long fallback that rewrites the
     * value encrypted.
     */
    override fun getLong(key: String, defValue: Long): Long {
        if (key !in encPreferences && key in unencPreferences) {
            val value = unencPreferences.getLong(key, defValue)
            unencPreferences.edit().remove(key).apply()
            edit().putLong(key, value).apply()
        }
        try {
            val value = encPreferences.getString(key, null) ?: return defValue
            return decrypt(value)?.toLong() ?: return defValue
        } catch (e: Exception) {
            try {
                val value = encPreferences.getLong(key, defValue)
                edit().putLong(key, value).apply()
                return value
            } catch (e: ClassCastException) {
                AppLog.warn("Stored value for $key couldn't be parsed to a Long.", e, "SecurePreferences")
                edit().remove(key).apply()
            }
        }
        return defValue
    }

    /**
     * Same steps as getInt with Float values; putFloat(k, 1.5f) stores the encrypted "1.5", which
     * toFloat turns back into 1.5f.
     */
    override fun getFloat(key: String, defValue: Float): Float {
        if (key !in encPreferences && key in unencPreferences) {
            val value = unencPreferences.getFloat(key, defValue)
            unencPreferences.edit().remove(key).apply()
            edit().putFloat(key, value).apply()
        }
        try {
            val value = encPreferences.getString(key, null) ?: return defValue
            return decrypt(value)?.toFloat() ?: return defValue
        } catch (e: Exception) {
            try {
                val value = encPreferences.getFloat(key, defValue)
                edit().putFloat(key, value).apply()
                return value
            } catch (e: ClassCastException) {
                AppLog.warn("Stored value for $key couldn't be parsed to a Float.", e, "SecurePreferences")
                edit().remove(key).apply()
            }
        }
        return defValue
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        if (key !in encPreferences && key in unencPreferences) {
            val value = unencPreferences.getBoolean(key, defValue)
            unencPreferences.edit().remove(key).apply()
            edit().putBoolean(key, value).apply()
        }
        try {
            val value = encPreferences.getString(key, null) ?: return defValue
            // Decrypted text other than "true" in any letter case reads as false, so the fallback
            // below runs only for decryption or type errors.
            return decrypt(value)?.toBoolean() ?: return defValue
        } catch (e: Exception) {
            try {
                val value = encPreferences.getBoolean(key, defValue)
                edit().putBoolean(key, value).apply()
                return value
            } catch (e: ClassCastException) {
                AppLog.warn("Stored value for $key couldn't be parsed to a Boolean.", e, "SecurePreferences")
                edit().remove(key).apply()
            }
        }
        return defValue
    }

    override fun contains(key: String): Boolean {
        // Presence of a string in the encrypted store counts only if the value decrypts. Otherwise
        // it is removed and false is returned, without falling back to the plain store. A
        // non-string value, such as a string set, counts as present.
        if (key in encPreferences) {
            try {
                decrypt(encPreferences.getString(key, null))
                return true
            } catch (e: GeneralSecurityException) {
                AppLog.error("Error decrypting stored value for $key", e, "SecurePreferences")
                edit().remove(key).apply()
                return false
            } catch (e: ClassCastException) {
                return true
            }
        }
        // Reached only for keys absent from the encrypted store; a plain-store key counts as
        // present even before a getter has moved it.
        return key in unencPreferences
    }

    /**
     * Returns null for null input and, after logging, for any Crypto failure. The editor passes
     * that null on, and SharedPreferences.Editor.putString with null removes the key, so a failed
     * encryption deletes the entry instead of storing plain text.
     */
    private fun encrypt(value: String?): String? {
        if (value != null) {
            try {
                return Crypto.encrypt(value)
            } catch (e: Exception) {
                AppLog.error("Encryption failed.", e, "SecurePreferences")
            }
        }
        return null
    }

    /**
     * Wraps every Crypto failure, runtime exceptions included, in GeneralSecurityException
     * carrying only the message, so callers catching that type see all decryption errors. Null
     * input returns null without calling Crypto.
     */
    @Throws(GeneralSecurityException::class)
    private fun decrypt(value: String?): String? {
        try {
            return if (value == null) null else Crypto.decrypt(value)
        } catch (e: Exception) {
            AppLog.error("Decryption failed.", e, "SecurePreferences")
            throw GeneralSecurityException(e.message)
        }
    }

    /**
     * Each call wraps a fresh editor of the encrypted store; nothing written through it touches
     * the plain store.
     */
    override fun edit(): SharedPreferences.Editor {
        return SecureEditor()
    }

    /**
     * Listeners hear only encrypted-store changes and get the key name; they must read the value
     * back through this object to see it decrypted.
     */
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        encPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        encPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Buffers every change in the wrapped editor until commit or apply, which keep the underlying
     * editor's semantics.
     */
    private class SecureEditor : SharedPreferences.Editor {
        private val encEditor: SharedPreferences.Editor

        override fun putString(key: String, value: String?): SharedPreferences.Editor {
            encEditor.putString(key, encrypt(value))
            return this
        }

        override fun putStringSet(
            key: String,
            values: MutableSet<String>?,
        ): SharedPreferences.Editor {
            // A null set is passed through unchanged; for SharedPreferences this removes the key.
            if (values == null) {
                encEditor.putStringSet(key, values)
                return this
            }

            // The encrypted elements go into a new HashSet, whose order need not follow the input.
            // An element whose encryption fails becomes a null entry, and several such failures
            // collapse into one.
            val encryptValues = HashSet<String?>(values.size)
            values.forEach { v ->
                encryptValues.add(encrypt(v))
            }

            encEditor.putStringSet(key, encryptValues)
            return this
        }

        override fun putInt(key: String, value: Int): SharedPreferences.Editor {
            return putEncrypted(key, value)
        }

        override fun putLong(key: String, value: Long): SharedPreferences.Editor {
            return putEncrypted(key, value)
        }

        override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
            return putEncrypted(key, value)
        }

        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
            return putEncrypted(key, value)
        }

        /**
         * Numbers and booleans are stored as the encrypted text of toString, e.g. putLong(k, 10L)
         * stores encrypt("10"). The outer getters parse that text back, so the file never holds a
         * raw Int or Long for keys written here.
         */
        private fun putEncrypted(key: String?, value: Any): SharedPreferences.Editor {
            encEditor.putString(key, encrypt(value.toString()))
            return this
        }

        override fun remove(key: String): SharedPreferences.Editor {
            encEditor.remove(key)
            return this
        }

        /**
         * Clears only the encrypted store; the plain store keeps its entries, and the outer
         * getters move them back in on the next read.
         */
        override fun clear(): SharedPreferences.Editor {
            encEditor.clear()
            return this
        }

        override fun commit(): Boolean {
            // Returns the underlying editor's result, false when the write to disk did not
            // succeed.
            return encEditor.commit()
        }

        override fun apply() {
            encEditor.apply()
        }

        init {
            encEditor = encPreferences.edit()
        }
    }
}
