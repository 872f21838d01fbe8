/*
 * An error UiMessage that can travel in a Parcel. It can be built from plain values, from a
 * critical flag alone, or from an error JSON object. A statusCode of -1 means no code. The first
 * constructor derives hasStatusCode from statusCode, while the JSON constructor always sets
 * hasStatusCode to true.
 */
package com.prilavik.one.messages

import android.os.Parcel
import android.os.Parcelable
import com.prilavik.one.utils.JsonUtils.getString as getStringOrNull
import com.prilavik.one.utils.readAsBoolean
import com.prilavik.one.utils.writeFromBoolean
import org.json.JSONObject

class ErrorMessage : UiMessage, Parcelable {
    val message: String?
    val critical: Boolean
    val statusCode: Int
    var systemName: String? = null; private set
    var hasStatusCode: Boolean = false; private set

    @JvmOverloads
    constructor(message: String? = null, critical: Boolean = false, statusCode: Int = -1) : super() {
        this.message = message
        this.critical = critical
        this.statusCode = statusCode
        this.hasStatusCode = statusCode != -1
    }

    /**
     * Leaves systemName null and hasStatusCode false.
     */
    constructor(critical: Boolean) {
        message = null
        this.critical = critical
        statusCode = -1
    }

    constructor(errorJson: JSONObject) : super() {
        message = getStringOrNull(errorJson, "Message")
        critical = false
        // StatusCode is read as a string, so "404" gives 404, while a missing or non-numeric value
        // gives -1.
        statusCode = getStringOrNull(errorJson, "StatusCode")?.toIntOrNull() ?: -1
        systemName = getStringOrNull(errorJson, "SystemName")
        hasStatusCode = true
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other misreads the parcel.
     */
    private constructor(parcel: Parcel) : super() {
        message = parcel.readString()
        critical = parcel.readAsBoolean()
        statusCode = parcel.readInt()
        systemName = parcel.readString()
        hasStatusCode = parcel.readAsBoolean()
    }

    override fun toString(): String {
        // Only message and critical are shown; the status code and system name are left out.
        return "Message: " + message + "\nCritical: " + critical
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(message)
        dest.writeFromBoolean(critical)
        dest.writeInt(statusCode)
        dest.writeString(systemName)
        dest.writeFromBoolean(hasStatusCode)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ErrorMessage> = object : Parcelable.Creator<ErrorMessage> {
            override fun createFromParcel(parcel: Parcel): ErrorMessage {
                return ErrorMessage(parcel)
            }

            override fun newArray(size: Int): Array<ErrorMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
