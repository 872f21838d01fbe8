/*
 * Holds one backend system entry with a name, an image path and a credential state, and moves it
 * between Android components as a Parcelable. writeToParcel writes the three strings, and the
 * Parcel constructor reads them back in the same order. CREATOR rebuilds objects through that
 * constructor. parseBackendSystem builds an instance from JSON keys that differ from the property
 * names.
 */
package com.prilavik.one.data

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

/**
 *
 *  @property [systemName] Name of the backend system, displayed to user
 *  @property [imagePath] Path to the backend system's image
 *  @property [credentialState] Describes the state of the credentials
 */
data class BackendSystem(
    val systemName: String,
    var imagePath: String,
    var credentialState: String,
) : Parcelable {
    /**
     * Must read in the same order writeToParcel writes. The !! makes creation fail if a null
     * string was written.
     */
    constructor(parcel: Parcel) : this(
        systemName = parcel.readString()!!,
        imagePath = parcel.readString()!!,
        credentialState = parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(systemName)
        parcel.writeString(imagePath)
        parcel.writeString(credentialState)
    }

    /**
     * 0 means the parcel contains no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BackendSystem> {
            override fun createFromParcel(parcel: Parcel): BackendSystem {
                return BackendSystem(parcel)
            }

            override fun newArray(size: Int): Array<BackendSystem?> {
                return arrayOfNulls(size)
            }
        }

        @Throws(JSONException::class)
        fun parseBackendSystem(json: JSONObject): BackendSystem {
            //throws org.json.JSONException if any value is missing
            val systemName = json.getString("EndpointName")
            // The keys map as follows: EndpointName to systemName, EndpointImageUrl to imagePath
            // and CredentialState to credentialState.
            val imagePath = json.getString("EndpointImageUrl")
            val credentialState = json.getString("CredentialState")

            return BackendSystem(
                systemName = systemName,
                imagePath = imagePath,
                credentialState = credentialState
            )

        }

    }


}
