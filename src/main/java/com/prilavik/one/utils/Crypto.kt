/*
 * Provides AES-GCM string encryption with a single key per app install. The key is created lazily:
 * it is read from private preferences if stored there, or generated and saved otherwise. encrypt
 * and decrypt share that key and the 12-byte IV prefix layout, so decrypt only accepts what
 * encrypt produced under the same stored key.
 */
package com.prilavik.one.utils

import android.content.Context
import android.util.Base64
import com.prilavik.one.PrilavikOne
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts and decrypts strings with AES-GCM. The key is made on first use and kept in the app's
 * private preferences; the result is Base64 of the random IV followed by the cipher text.
 */
object Crypto {
    /**
     * Bytes of random IV at the front of each result; decrypt reads the same count back.
     */
    private const val IV_SIZE = 12

    /**
     * Kotlin's lazy is synchronized, so concurrent first calls get one key. If the stored key is
     * removed, a new one is generated and older results no longer decrypt.
     */
    private val key: SecretKey by lazy {
        val prefs = PrilavikOne.instance.getSharedPreferences("com.prilavik.one.crypto", Context.MODE_PRIVATE)
        val stored = prefs.getString("key", null)
        if (stored != null) {
            SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
        } else {
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also {
                // commit writes synchronously, so the key is persisted before any text encrypted
                // with it is returned.
                prefs.edit().putString("key", Base64.encodeToString(it.encoded, Base64.NO_WRAP)).commit()
            }
        }
    }

    @JvmStatic
    fun encrypt(value: String): String {
        // A fresh IV on each call means the same input encrypts to different outputs.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // GCM appends a 16-byte tag (128 bits). For "abc", 12 IV bytes + 3 cipher bytes + 16 tag
        // bytes = 31 bytes, which is 44 Base64 characters.
        return Base64.encodeToString(iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    @JvmStatic
    fun decrypt(value: String): String {
        val data = Base64.decode(value, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is read from bytes 0 to 11; the remaining bytes are cipher text plus tag.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, IV_SIZE))
        // A wrong key or altered input makes doFinal throw instead of returning wrong text.
        return String(cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE), Charsets.UTF_8)
    }
}
