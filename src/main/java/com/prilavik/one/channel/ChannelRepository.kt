/*
 * Fetches the channel list once per repository instance and exposes it as LiveData holding a
 * NetworkResource that moves from LOADING to SUCCESS, ERROR or TIMEOUT. loadChannels sets LOADING
 * at once, then a coroutine on the caller's scope calls HttpHelper.get and posts the outcome with
 * postValue. Later calls find a non-null value and return the same LiveData without starting
 * another request.
 */
package com.prilavik.one.channel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.JsonObjectResult
import com.prilavik.one.http.VoidResult
import com.prilavik.one.messages.NetworkResource
import com.prilavik.one.messages.NetworkStatus
import com.prilavik.one.profile.model.ChannelProfile
import com.prilavik.one.utils.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONException

class ChannelRepository {
    private val channelsLiveData = MutableLiveData<NetworkResource<List<ChannelProfile>>>()

    fun loadChannels(scope: CoroutineScope): LiveData<NetworkResource<List<ChannelProfile>>> {
        // Only the first call fetches. Because LOADING is set before the launch, a second call
        // made while the request is still running also skips the fetch. The value stays non-null
        // after ERROR or TIMEOUT too, so this method does not request again.
        if (channelsLiveData.value == null) {
            val resource = NetworkResource<List<ChannelProfile>>(NetworkStatus.LOADING, null, 0)
            // setValue, unlike postValue, must run on the main thread, so loadChannels has to be
            // called from there.
            channelsLiveData.value = resource

            scope.launch {
                val result = HttpHelper.get("channels")

                if (result is JsonObjectResult) {
                    // The status code falls back to 0 when the result carries no response.
                    val statusCode = result.response?.code() ?: 0
                    val channelsJSON = result.jsonObject.optJSONArray("List")

                    if (channelsJSON == null) {
                        AppLog.error("Got a successful response for channels, but did not contain channel list.")

                        channelsLiveData.postValue(resource.copy(status = NetworkStatus.ERROR, statusCode = statusCode))
                        return@launch
                    }

                    val mutableProfiles = mutableListOf<ChannelProfile>()

                    // Entries that fail to parse are logged and skipped, so the SUCCESS list can
                    // be shorter than the JSON array, or empty.
                    for (i in 0 until channelsJSON.length()) {
                        try {
                            val channelProfile = ChannelProfile.Factory.fromJson(channelsJSON.getJSONObject(i))
                            mutableProfiles.add(channelProfile)
                        } catch (exception: JSONException) {
                            AppLog.error("Channel entry isn't a JSON object.", exception, "ChannelRepository")
                        } catch (exception: IllegalArgumentException) {
                            AppLog.error("Could not parse channel JSON.", exception, "ChannelRepository")
                        }
                    }

                    channelsLiveData.postValue(NetworkResource(
                        NetworkStatus.SUCCESS,
                        mutableProfiles,
                        statusCode
                    ))
                } else if (result is VoidResult) {
                    // A VoidResult is reported as a timeout, and statusCode keeps the 0 from the
                    // LOADING resource.
                    channelsLiveData.postValue(resource.copy(status = NetworkStatus.TIMEOUT))
                } else {
                    channelsLiveData.postValue(resource.copy(status = NetworkStatus.ERROR))
                }
            }
        }

        return channelsLiveData
    }

}
