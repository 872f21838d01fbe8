/*
 * Tracks PIN setup and entry. The four digit fields are joined into pinCombined, which starts from
 * the PIN saved in SecurePreferences. A separate pinEntry is compared with pinCombined to give
 * pinStatus, and a match saves the combined PIN. Each digitStatuses element shows the tenant
 * primary color for the positions already typed. recordAttempt counts attempts, clears the entry,
 * and feeds maxAttemptsReached.
 */
package com.prilavik.one.auth.pin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SecurePreferences

class PinViewModel : ViewModel() {
    val digit1 = MutableLiveData<String>()
    val digit2 = MutableLiveData<String>()
    val digit3 = MutableLiveData<String>()
    val digit4 = MutableLiveData<String>()

    val pinCombined: LiveData<CharSequence>
    val pinComplete: LiveData<Boolean>

    val maxAttemptsReached: LiveData<Boolean>
    /**
     * Read-only from outside, but cast back to MutableLiveData inside this class; a null value
     * counts as zero.
     */
    private val attempts: LiveData<Int> = MutableLiveData()

    fun recordAttempt() {
        (attempts as MutableLiveData<Int>).value = (attempts.value ?: 0) + 1
        // Emptying the entry sends pinStatus back to 2 and every digit status to null.
        pinEntry.value = ""
    }

    fun resetAttempts() {
        (attempts as MutableLiveData<Int>).value = 0
    }

    fun clearPin() {
        digit1.value = null
        digit2.value = null
        digit3.value = null
        digit4.value = null

        // Also drops the stored PIN that pinCombined is seeded from when it is constructed.
        SecurePreferences.edit().remove("com.prilavik.one.PREF_KEY_PIN").apply()
    }

    // Status codes: 0 = entry matches the stored PIN, 1 = mismatch, 2 = entry incomplete
    val pinStatus: LiveData<Int>
    val pinEntry = MutableLiveData<CharSequence>()
    val digitStatuses: List<LiveData<Int?>>

    init {
        pinCombined = MediatorLiveData<CharSequence>().apply {
            // Observing forever keeps the mediator active, so its digit sources stay wired. The
            // log masks the PIN, so "1234" logs as four asterisks.
            observeForever { AppLog.checkTag("Set to ${it?.let { pin -> "*".repeat(pin.length) }}") }
            value = SecurePreferences.getString("com.prilavik.one.PREF_KEY_PIN", null)

            // Any digit change rebuilds the whole string, and null digits become empty: "1", null,
            // "3", null gives "13".
            addSource(digit1) { joinPinDigits(it, digit2.value, digit3.value, digit4.value) }
            addSource(digit2) { joinPinDigits(digit1.value, it, digit3.value, digit4.value) }
            addSource(digit3) { joinPinDigits(digit1.value, digit2.value, it, digit4.value) }
            addSource(digit4) { joinPinDigits(digit1.value, digit2.value, digit3.value, it) }
        }
        pinComplete = MediatorLiveData<Boolean>().apply {
            addSource(pinCombined) { value = (it != null && it.length == 4) }
        }

        maxAttemptsReached = MediatorLiveData<Boolean>().apply {
            addSource(attempts) {
                // Sets a value only when the result of the equality check changes; the initial
                // null value means the first emission always sets it.
                if (it == 3 != value) {
                    value = (it == 3)
                }
            }
        }

        pinStatus = MediatorLiveData<Int>().apply {
            // Starts as incomplete until either source emits.
            value = 2

            addSource(pinCombined) { computePinStatus(this, it, pinEntry.value) }
            addSource(pinEntry) { computePinStatus(this, pinCombined.value, it) }
        }

        digitStatuses = (0 until 4).map { index ->
            MediatorLiveData<Int?>().apply {
                addSource(pinEntry) {
                    computeDigitStatus(this, it, TenantSettings.primaryColor.value, index)
                }
                addSource(TenantSettings.primaryColor) {
                    computeDigitStatus(this, pinEntry.value, it, index)
                }
            }
        }
    }

    private fun computePinStatus(
        target: MutableLiveData<Int>,
        combined: CharSequence?,
        entry: CharSequence?
    ) {
        // With "1234" stored, an entry of "123" gives 2, "1235" gives 1 and "1234" gives 0.
        val status = if (entry == null || combined == null || entry.length < 4) {
            2
        } else {
            if (combined.toString() == entry.toString()) {
                0
            } else {
                1
            }
        }
        // The PIN is saved only on a change into status 0, not on every repeated match.
        if (target.value != status) {
            if (status == 0) {
                SecurePreferences.edit().putString(
                    "com.prilavik.one.PREF_KEY_PIN", combined.toString()
                ).apply()
            }
            target.value = status
        }
    }

    private fun computeDigitStatus(
        target: MutableLiveData<Int?>,
        entry: CharSequence?, status: Int?, index: Int
    ) {
        // With a two-character entry, indexes 0 and 1 get the color and indexes 2 and 3 get null.
        val s = if (entry == null || status == null || entry.length <= index) {
            null
        } else {
            status
        }
        if (target.value != s) {
            target.value = s
        }
    }

    private fun joinPinDigits(vararg chars: String?) {
        (pinCombined as MutableLiveData<CharSequence>).value = chars.joinToString("") { it ?: "" }
    }
}
