package com.prilavik.one.chat.dataaccess

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.prilavik.one.chat.models.ChatActor
import com.prilavik.one.chat.models.ChatChannel
import com.prilavik.one.chat.model.ChatMessage
import com.prilavik.one.core.account.AccountService
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.utils.AppLog
import com.twilio.chat.Channel
import com.twilio.chat.Member
import com.twilio.chat.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray

object PrilavikChatService {
    /**
     * Exposed as read-only LiveData. Writes cast it back to MutableLiveData.
     */
    private val channelsData: LiveData<List<ChatChannel>> = MutableLiveData()
    private val actorsLiveData : LiveData<List<ChatActor>> = MutableLiveData()
    // Event listeners registered per channel ID
    private val membersByChannel by lazy { mutableMapOf<Long, MutableList<ChatEventListener>>() }

    private var channelActors: List<ChatActor> = emptyList()
    private var syncedChannelSids: List<String> = emptyList()

    fun getChannelsLiveData(): LiveData<List<ChatChannel>> = channelsData

    fun getActorsLiveData(): LiveData<List<ChatActor>> = actorsLiveData

    /**
     * Loads the user's channels from Prilavik and publishes them to the channels data
     */
    fun getChannels() {
        GlobalScope.launch(Dispatchers.Main) {
            val result = HttpHelper.get("chat/User/Channels")
            val channels = mutableListOf<ChatChannel>()
            // Any code other than 200 skips parsing. Twilio is still given an empty SID list and
            // an empty channel list is posted.
            if (result.response?.code() == 200) {
                val channelsJson = result.data as JSONArray
                for (i in 0 until channelsJson.length()) {
                    try {
                        // A bad entry is logged and skipped, so the other channels still load.
                        channels.add(ChatChannel.fromJson(channelsJson.optJSONObject(i)))
                    } catch (e: IllegalArgumentException) {
                        AppLog.error("Couldn't get channel data at index $i. JSON: $channelsJson", e, "PrilavikChatService")
                    }
                }
                val unreadCount = channels.sumBy { it.unreadCount }
                // Posts only on a change, so observers are not notified again with the same count.
                if (UnreadCountService.unreadCount.value != unreadCount) {
                    UnreadCountService.unreadCount.postValue(unreadCount)
                }
                // Channels without an actor add nothing here.
                channelActors = channels.mapNotNull { it.actor }
            } else {
                AppLog.error("Error getting channels: ${result.data}", tag = "PrilavikChatService")
            }
            // Twilio loads only the SIDs Prilavik returned. This runs before the post below, on
            // every outcome.
            TwilioChatService.loadChannels(channels.map { it.sid })
            (getChannelsLiveData() as MutableLiveData<List<ChatChannel>>).postValue(channels)
        }
    }

    /**
     * Gets an actor from Prilavik by ID
     * @param actorIds A list of IDs of the actors to get
     */
    suspend fun getMembers(actorIds: List<Long>): List<ChatActor> {
        throw NotImplementedError()
    }

    /**
     * Gets a message from a channel
     * @param channelId The channel ID of the message to get
     * @param actorId The ID of an actor
     * @param isPrivate True if this is a 1 on 1 chat
     * @param messageId Id of the message
     */
    suspend fun getMessage(channelId: Long, actorId: Long, isPrivate: Boolean, messageId: String): ChatMessage? {
        throw NotImplementedError()
    }

    /**
     * Adds a channel to channelsData
     * @param channel The channel to add
     */
    fun addChannel(channel: ChatChannel) {
        throw NotImplementedError()
    }

    class ChannelResult (
        // 200 if successful, server error http code otherwise
        val code: Int?,

        // null if server error
        val channel: ChatChannel?
    )

    /**
     * Gets a channel from Prilavik
     * @param channelId ID of the channel to get
     */
    suspend fun getChannel(channelId: Long): ChannelResult {
        throw NotImplementedError()
    }

    //region Twilio events
    ////////Twilio events///////////
    object ChannelIdMapper : (ChatChannel) -> String {
        /**
         * Gives the channel's numeric ID as a decimal string, for example 42 becomes "42".
         */
        override fun invoke(p1: ChatChannel) = p1.id.toString()
    }

    private object ChannelDescriptionMapper : (Channel) -> String {
        /**
         * Reading the attributes may throw NullPointerException. The mapper turns that into a
         * "fail" entry so the debug log line never throws.
         */
        override fun invoke(p1: Channel): String {
            return try {
                "success - id=" + p1.attributes.optLong("ChannelId")
            } catch (e: NullPointerException) {
                "fail - $p1"
            }
        }
    }

    private val twilioChannelsObserver = Observer<List<Channel>> { twilioChannels ->
        AppLog.debug(twilioChannels.joinToString(transform = ChannelDescriptionMapper), tag = "PrilavikChatService")
        // Copies the current list so the coroutines below can add to it. Each one posts the whole
        // shared copy, so every post holds all channels fetched so far from this callback.
        val channels = getChannelsLiveData().value.orEmpty().toMutableList()
        // optLong gives 0 when "ChannelId" is missing, so such channels are looked up as ID 0.
        twilioChannels.forEach { twilioChannel ->
            val channelId = twilioChannel.attributes.optLong("ChannelId")

            // Load channels that are not in the existing list yet
            if (channels.none { it.id == channelId }) {
                GlobalScope.launch(Dispatchers.Main) {
                    val channel = getChannel(channelId).channel
                    if (channel != null) {
                        channels.add(channel)
                        (getChannelsLiveData() as MutableLiveData<List<ChatChannel>>).postValue(channels)
                    }
                }
            }
        }
    }

    fun onLoginCompleted() {
        GlobalScope.launch(Dispatchers.Main) {
            // observeForever must be called on the main thread. The observer stays attached until
            // reset removes it.
            TwilioChatService.channels.observeForever(twilioChannelsObserver)
        }
    }

    fun onLastMessageArrived(channelId: Long, onetimeActorId: Long, messageId: String, message: Message) {
        GlobalScope.launch(Dispatchers.Main) {
            val chatMessage = getMessage(channelId, onetimeActorId, false, messageId)
            if (chatMessage != null) {
                // The channel is matched by the Twilio message's SID, not by channelId. If no
                // channel matches, the list is left unchanged.
                val channel = getChannelsLiveData().value?.firstOrNull { it.sid == message.channelSid }
                // The unread count goes up only when the sender is not the current actor.
                if (channel != null) {
                    // Messages from other actors increase the unread count
                    addChannel(channel.copy(
                        unreadCount = if (chatMessage.actorId != AccountService.currentActorId) channel.unreadCount + 1 else channel.unreadCount,
                        lastMessage = chatMessage))
                }
                // Listeners are notified even when the channel is not in the list.
                membersByChannel[channelId]?.forEach { it.onMessageArrived(chatMessage) }
            }
        }
    }

    /**
     * Clears the cached chat data and stops observing the Twilio channels.
     */
    fun reset() {
        // Setting value directly needs the main thread, so this launches on Main rather than
        // calling postValue.
        GlobalScope.launch(Dispatchers.Main) {
            syncedChannelSids = emptyList()
            (getChannelsLiveData() as MutableLiveData<List<ChatChannel>>).value = null
            (getActorsLiveData() as MutableLiveData<List<ChatActor>>).value = null
            // The observer is detached before shutdown, so no callbacks arrive for the closed
            // client.
            TwilioChatService.channels.removeObserver(twilioChannelsObserver)
            TwilioChatService.shutdown()
        }
    }

    fun onMemberAdded(channelId: Long, member: Member) {
        // When no listeners are registered for the channel, nothing is launched and nothing is
        // fetched.
        membersByChannel[channelId]?.let { listeners ->
            GlobalScope.launch(Dispatchers.Main) {
                // The member identity must be a numeric string, or toLong throws
                // NumberFormatException.
                val actorId = member.identity.toLong()
                // Only an actor whose ID matches the request is passed on. Otherwise listeners are
                // not called.
                val actor = getMembers(listOf(actorId)).firstOrNull { it.id == actorId }
                if (actor != null) {
                    listeners.forEach { it.onMemberAdded(actor) }
                }
            }
        }
    }

    fun onMemberDeleted(channelId: Long, memberId: Long) {
        membersByChannel[channelId]?.let { listeners ->
            GlobalScope.launch(Dispatchers.Main) {
                val actor = getMembers(listOf(memberId)).firstOrNull { it.id == memberId }
                if (actor != null) {
                    listeners.forEach { it.onMemberDeleted(actor) }
                }
            }
        }
    }
    //endregion
}
