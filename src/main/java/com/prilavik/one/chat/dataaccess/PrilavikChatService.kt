/*
 * Serves as the app's single chat data service. It fetches channels, conversations, messages and
 * users from the Prilavik HTTP API through HttpHelper, and it publishes the channel list and the
 * known actors as LiveData. Twilio client events (a new last message, or a member added, deleted
 * or updated) become edits of that channel list and calls on ChatEventListeners registered per
 * Prilavik channel ID. A Twilio channel or member is tied to a ChatChannel by comparing its
 * channel SID with ChatChannel.key. registerUpdateListener hands this object to Twilio as its
 * callback, onLoginCompleted starts watching Twilio's channels, and reset clears everything and
 * shuts Twilio down.
 */
package com.prilavik.one.chat.dataaccess

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.prilavik.one.chat.model.ChatActor
import com.prilavik.one.chat.model.ChatChannel
import com.prilavik.one.chat.model.ChatConversation
import com.prilavik.one.chat.model.ChatMessage
import com.prilavik.one.chat.model.PrilavikConversation
import com.prilavik.one.chat.model.TwilioMemberUpdated
import com.prilavik.one.common.dataaccess.UserData
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.MultipartBuilder
import com.prilavik.one.http.QuotedString
import com.prilavik.one.http.Result
import com.prilavik.one.utils.AppLog
import com.twilio.chat.Channel
import com.twilio.chat.Member
import com.twilio.chat.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Date

object PrilavikChatService : ActionCallback {
    /**
     * Exposed read-only but backed by MutableLiveData, which writers cast to. It holds null until
     * the first load posts and again after reset, and while it is null updateChannel and
     * removeChannel do nothing.
     */
    val channelsLiveData: LiveData<List<ChatChannel>> = MutableLiveData()
    /**
     * Grows only through updateActors, which appends actors with new ids and never replaces or
     * removes one; only reset clears it.
     */
    val actorsLiveData : LiveData<List<ChatActor>> = MutableLiveData()

    private var cachedChannels = listOf<Channel>()

    /**
     * Attached in run and detached in reset; each Twilio channel list it receives replaces
     * cachedChannels.
     */
    private val channelsObserver = Observer<List<Channel>> { twilioChannels ->
        cachedChannels = twilioChannels
    }

    // Event listeners registered per channel ID
    private val channelUpdateListeners: MutableMap<Long, MutableList<ChatEventListener>> by lazy {
        // Keyed by the Prilavik channel ID (ChatChannel.id), not the Twilio SID; addListener does
        // not check for duplicates, so the same listener can appear twice in one list.
        mutableMapOf<Long, MutableList<ChatEventListener>>()
    }

    // Members typing, per channel ID
    private val membersByChannel = mutableMapOf<Long, MutableSet<Member>>()

    private var channelActors: List<ChatActor> = emptyList()
    // Latest actor list handed to postValue, which may not be dispatched yet
    private var latestActors: List<ChatActor>? = null
    private var syncedChannelSids: List<String> = emptyList()

    /**
     * Loads the user's channels from Prilavik and publishes them to the channels data
     */
    fun getChannels(): Job {
        // Each call starts its own coroutine on the main dispatcher, so overlapping loads can each
        // post a list, and the last post wins.
        return GlobalScope.launch(Dispatchers.Main) {
            val result = HttpHelper.get("chat/User/Channels")
            val channels = mutableListOf<ChatChannel>()
            // Only HTTP 200 counts as success. Any other code, or no response, leaves channels
            // empty, and that empty list is still handed to Twilio and posted below.
            if (result.response?.code() == 200) {
                // A 200 reply is expected to carry a JSON array; any other body shape throws
                // ClassCastException here, which this block does not catch.
                val channelsJson = result.data as JSONArray
                for (i in 0 until channelsJson.length()) {
                    try {
                        // An entry whose fromJson throws IllegalArgumentException is logged and
                        // skipped, so the other channels still load.
                        channels.add(ChatChannel.fromJson(channelsJson.optJSONObject(i)))
                    } catch (e: IllegalArgumentException) {
                        AppLog.error("Couldn't get channel data at index $i. JSON: $channelsJson", e, "PrilavikChatService")
                    }
                }
                // Unread total across all loaded channels: counts of 2, 0 and 3 give 5. It is
                // posted only when it differs from the current value.
                val unreadCount = channels.sumBy { it.unreadMessages }
                if (ChatState.count.value != unreadCount) {
                    ChatState.count.postValue(unreadCount)
                }
                // Channels without a creator add nothing here.
                channelActors = channels.mapNotNull { it.createdBy }
            } else {
                AppLog.error("Error getting channels: ${result.data}", tag = "PrilavikChatService")
            }
            // Twilio loads only the SIDs Prilavik returned. This runs before the post below, on
            // every outcome.
            TwilioChatService.loadChannels(channels.map { it.key })
            (channelsLiveData as MutableLiveData<List<ChatChannel>>).postValue(channels)
        }
    }

    /**
     * Passes this object, as an ActionCallback, to TwilioChatService.initialize; its run below
     * then starts the channel load and attaches channelsObserver.
     */
    fun registerUpdateListener() {
        TwilioChatService.initialize(this)
    }

    /**
     * Same as getChannels; callers can join the returned Job to wait for the load to finish.
     */
    fun refreshChannels(): Job = getChannels()

    /**
     * A new listener receives the channel's current member set at once, if one is stored, instead
     * of waiting for the next addChannelMember or removeChannelMember call.
     */
    fun addListener(channelId: Long, listener: ChatEventListener) {
        val channelListeners = channelUpdateListeners[channelId] ?: mutableListOf()
        channelListeners.add(listener)
        val members = membersByChannel[channelId]?.toList()
        if (members != null) {
            listener.onMembersUpdated(members)
        }
        // Writing the list back creates the map entry the first time a channel gets a listener.
        channelUpdateListeners[channelId] = channelListeners
    }

    /**
     * The caller does not name a channel, so every channel's list is searched; remove drops one
     * occurrence per list, and lists that become empty stay in the map.
     */
    fun removeListener(listener: ChatEventListener) {
        channelUpdateListeners.values.forEach { list ->
            list.remove(listener)
        }
    }

    /**
     * The lock covers only launching the coroutine, not the load it runs.
     */
    @Synchronized
    private fun launchSync(): Job = getChannels()

    /**
     * Gets a channel from Prilavik
     * @param channelId ID of the channel to get
     */
    suspend fun getChannel(channelId: Long): ChannelResult {
        val httpResult = HttpHelper.get("chat/User/Channels/$channelId")
        return if (httpResult.response?.code() == 200) {
            val obj = httpResult.data as JSONObject
            try {
                val chatChannel: ChatChannel = ChatChannel.fromJson(obj)
                val owner = chatChannel.createdBy
                if (owner != null) {
                    // The channel's creator is merged into the known actors.
                    updateActors(listOf(owner))
                }
                ChannelResult(200, chatChannel)
            } catch (e: IllegalArgumentException) {
                AppLog.error("Error while getting channel data", e, tag = "PrilavikChatService")
                // A parse failure gives code 0 with no channel even though the server answered
                // 200.
                ChannelResult(0, null)
            }
        } else {
            AppLog.error("Error getting channel: $channelId - ${httpResult.data}", tag = "PrilavikChatService")
            // With no response at all the code is also 0, the same as a parse failure.
            val code = httpResult.response?.code() ?: 0
            ChannelResult(code, null)
        }
    }

    /**
     * Reports success only for HTTP 200 and leaves channelsLiveData untouched; onMemberDeleted is
     * what drops a channel when the deleted member is the current user.
     */
    suspend fun leaveChannel(channelId: Long): Boolean {
        val httpResult = HttpHelper.post("chat/Channels/$channelId/Leave")
        val result = if (httpResult.response?.code() == 200) {
            true
        } else {
            AppLog.error("Error leaving channel: $channelId - ${httpResult.data}", tag = "PrilavikChatService")
            false
        }
        return result
    }

    suspend fun getConversation(channelId: Long): ChatConversation? {
        val httpResult = HttpHelper.get("chat/Channels/$channelId/Messages")
        val result = if (httpResult.response?.code() == 200) {
            try {
                val obj = httpResult.data as JSONObject
                val conversation = ChatConversation.fromJson(channelId, obj)
                // Every member of the conversation is merged into the known actors.
                updateActors(conversation.members)
                conversation
            } catch (e: JSONException) {
                AppLog.error("Error getting conversation/messages for Channel: $channelId ${httpResult.data}", e,
                        tag = "PrilavikChatService")
                null
            } catch (e: IllegalArgumentException) {
                AppLog.error("Error getting conversation/messages for Channel: $channelId ${httpResult.data}", e,
                        tag = "PrilavikChatService")
                null
            }
        } else {
            AppLog.error("Error getting conversation/messages for Channel: $channelId ${httpResult.data}",
                    tag = "PrilavikChatService")
            null
        }
        return result
    }

    suspend fun getMessage(
            channelId: Long, messageId: Long, preview: Boolean, clientPostId: String?): ChatMessage? {
        // Sent as the literal text true or false in the query string.
        val arg = if (preview) "true" else "false"
        val httpResult = HttpHelper.get("chat/Channels/$channelId/Messages/$messageId?preview=$arg")
        val result: ChatMessage? = if (httpResult.response?.code() == 200) {
            try {
                val obj = httpResult.data as JSONObject
                // clientPostId is passed to the parser unchanged and may be null.
                val message = ChatMessage.parse(obj, clientPostId = clientPostId)
                if (message.actor != null) {
                    updateActors(listOf(message.actor))
                }
                message
            } catch (e: IllegalArgumentException) {
                AppLog.error(
                        "Error getting message ChannelId: $channelId MessageId: $messageId Result: ${httpResult.data}", e,
                        tag = "PrilavikChatService")
                null
            }
        } else {
            AppLog.error("Error getting message ChannelId: $channelId MessageId: " +
                    "$messageId Result: ${httpResult.data}", tag = "PrilavikChatService")
            null
        }
        return result
    }

    suspend fun sendMessage(channelId: Long, message: String, clientPostId: String, attachment: ByteArray?): Result<*> {
        val actionString: String
        val data: Any
        // Text only goes to the Message endpoint as a QuotedString body; with an attachment the
        // RichMessage endpoint gets a multipart body with the image and the text.
        if (attachment == null) {
            actionString = "chat/Channels/$channelId/Message?clientPostId=$clientPostId"
            data = QuotedString(message)
        } else {
            actionString = "chat/Channels/$channelId/RichMessage?clientPostId=$clientPostId"
            // The file name is the current time in milliseconds plus .jpg, e.g. 123456.jpg, and
            // the part is always typed image/jpeg.
            data = MultipartBuilder()
                .addPart(MultipartBuilder.FilePart(
                    "Attachment", "${Date().time}.jpg", attachment, "image/jpeg"))
                .addPart(MultipartBuilder.FieldPart(
                    "Message", message))
        }
        // The raw Result is returned, so checking the status is left to the caller, unlike in the
        // other calls here.
        return HttpHelper.post(actionString, data)
    }

    suspend fun searchChatActors(searchText: String): List<ChatActor> {
        // Encoded so spaces and symbols survive in the query, e.g. a b becomes a+b.
        val escapedSearchText = URLEncoder.encode(searchText, "UTF-8")
        val httpResult = HttpHelper.get("chat/Users?search=$escapedSearchText")
        val result = if (httpResult.response?.code() == 200) {
            val actorsJson = httpResult.data as JSONArray
            val items = mutableListOf<ChatActor>()
            (0 until actorsJson.length()).forEach {
                val data = actorsJson.getJSONObject(it)
                // Search results are returned without being merged into the known actors, unlike
                // in getMembers.
                items.add(ChatActor.fromJson(data))
            }
            items
        } else {
            AppLog.error("Error searching for actors: SearchText: ($searchText) Result: ${httpResult}",
                    tag = "PrilavikChatService")
            // Any failure yields an empty list, which looks the same as a search with no matches.
            listOf()
        }
        return result
    }

    suspend fun inviteMembers(channelId: Long, members: List<Long>): Boolean {
        // The IDs are posted as a JSON array body, e.g. [4,9].
        val jsonMembersList = JSONArray(members)
        val httpResult = HttpHelper.post("chat/Channels/$channelId/Invite", jsonMembersList)
        val result = if (httpResult.response?.code() == 200) {
            true
        } else {
            AppLog.error("Error inviting members to ChannelId: $channelId Members: ($members) Result: ${httpResult}",
                    tag = "PrilavikChatService")
            false
        }
        return result
    }

    /**
     * Gets actors from Prilavik by ID
     * @param memberIds A list of IDs of the actors to get
     */
    private suspend fun getMembers(memberIds: List<Long>): List<ChatActor> {
        val jsonMembersList = JSONArray(memberIds)
        // The JSON text is URL-encoded into one query parameter: [4,9] becomes %5B4%2C9%5D.
        val encodedMembersList = URLEncoder.encode(jsonMembersList.toString(), "UTF-8")
        val httpResult = HttpHelper.get("chat/Users/Names?jsonArray=$encodedMembersList")
        val result = if (httpResult.response?.code() == 200) {
            val actorsJson = httpResult.data as JSONArray
            val members = mutableListOf<ChatActor>()
            (0 until actorsJson.length()).forEach {
                val member = actorsJson.getJSONObject(it)
                members.add(ChatActor.fromJson(member))
            }
            // Fetched members are merged into the known actors before being returned.
            updateActors(members)
            members
        } else {
            AppLog.error("Error getting members MemberIds: ($memberIds) Result: ${httpResult}",
                    tag = "PrilavikChatService")
            listOf()
        }
        return result
    }

    suspend fun createConversation(conversation: PrilavikConversation): Long {
        AppLog.info("Create conversation Message: ${conversation.toJson()}")
        val httpResult = HttpHelper.post("chat/Channels", conversation.toJson())
        // Returns the channel's ID on HTTP 200 and 0 on any other reply, so 0 means failure.
        val newChannelId = if (httpResult.response?.code() == 200) {
            val obj = httpResult.data as JSONObject
            val newChatChannel = ChatChannel.fromJson(obj)
            val channelId = newChatChannel.id
            // Works on a copy of the current list; when none is loaded yet it starts from an empty
            // one.
            val channelsList = channelsLiveData.value?.toMutableList() ?: mutableListOf()
            val existingChannel = channelsList.firstOrNull { it.id == channelId }
            // When the server returns a channel already in the list, the list is left as it is but
            // that channel's ID is still returned.
            if (existingChannel == null) {
                // The list is set with setValue rather than postValue, so this branch must run on
                // the main thread, as LiveData requires.
                channelsList.add(newChatChannel)
                (channelsLiveData as MutableLiveData<List<ChatChannel>>).value = channelsList
                AppLog.info("Conversation created: ${newChatChannel.title}")
            } else {
                AppLog.info("Conversation already existed: ${existingChannel.title}")
            }
            channelId
        } else {
            AppLog.error("Error Creating Conversation: ($conversation) Result: ${httpResult}",
                    tag = "PrilavikChatService")
            0L
        }
        return newChannelId
    }

    suspend fun reportAbuse(channelId: Long): Boolean {
        val httpResult = HttpHelper.post("chat/Channels/$channelId/reportabuse")
        // Any 2xx status counts as success here, while the other calls accept only 200.
        val result = if (httpResult.response?.code() in 200..299) {
            true
        } else {
            AppLog.error("Error reporting chat abuse - channel: $channelId - ${httpResult.data}",
                    tag = "PrilavikChatService")
            false
        }
        return result
    }

    /**
     * Runs on the callers' threads, so the list is posted rather than set.
     */
    @Synchronized
    private fun updateActors(actor: List<ChatActor>) {
        // The merge starts from latestActors, not actorsLiveData.value, so actors from a post not
        // yet dispatched are kept.
        val current = latestActors
        // Example: with known ids [1, 2] and incoming [2, 3, 3], distinctBy leaves [2, 3], the
        // filter keeps [3], and [1, 2, 3] is posted.
        val actorsClean = actor.distinctBy { it.id } //clean up any existing
        val actorsIds = current?.map { it.id }
        // When nothing is known yet actorsIds is null, the check is not true, and every incoming
        // actor is kept.
        val actorsFilter = actorsClean.filter { actorsIds?.contains(it.id) != true }
        // Nothing is posted when every incoming actor is already known, so observers see no
        // repeat.
        if (actorsFilter.isNotEmpty()) {
            val list = current?.toMutableList() ?: mutableListOf()
            list.addAll(actorsFilter)
            // Each merge builds a new list, so lists already posted are never changed afterwards.
            latestActors = list
            (actorsLiveData as MutableLiveData<List<ChatActor>>).postValue(list)
        }
    }

    /**
     * The Twilio client is ready: loads the channel list, now that Twilio can take its SIDs.
     */
    override fun run() {
        launchSync()
        GlobalScope.launch(Dispatchers.Main) {
            // Attached from a main-thread coroutine because observeForever must be called on the
            // main thread.
            TwilioChatService.channels.observeForever(channelsObserver)
        }
    }

    /**
     * Wraps this single ID in a PrilavikConversation and returns createConversation's result: the
     * channel ID, or 0 on failure.
     */
    suspend fun refreshChannelsSuspend(channelId: Long): Long {
        return createConversation(PrilavikConversation(null, listOf(channelId), true, 1))
    }

    /**
     * code is the HTTP status, or 0 for no response or a parse failure; channel is non-null only
     * on success.
     */
    data class ChannelResult(val code: Int, val channel: ChatChannel?)

    //region Twilio events
    ////////Twilio events///////////
    object ChannelIdMapper : (ChatChannel) -> String {
        /**
         * Turns a channel into its numeric ID as text, for use as a transform in calls such as
         * joinToString.
         */
        override fun invoke(p1: ChatChannel) = p1.id.toString()
    }

    private object ChannelDescriptionMapper : (Channel) -> String {
        override fun invoke(p1: Channel): String {
            // Builds a line for the debug log; a NullPointerException while reading the attributes
            // yields a fail entry instead of stopping the observer.
            return try {
                "success - id=" + p1.attributes.optLong("ChannelId")
            } catch (e: NullPointerException) {
                "fail - $p1"
            }
        }
    }

    /**
     * Fetches every Twilio channel that is not yet in channelsLiveData, matched through the
     * ChannelId attribute; optLong gives 0 when that attribute is missing.
     */
    private val twilioChannelsObserver = Observer<List<Channel>> { twilioChannels ->
        AppLog.debug(twilioChannels.joinToString(transform = ChannelDescriptionMapper), tag = "PrilavikChatService")
        // One copy of the list is shared by all the fetches launched below, and each successful
        // fetch posts that same list with its channel added.
        val channels = channelsLiveData.value.orEmpty().toMutableList()
        twilioChannels.forEach { twilioChannel ->
            val channelId = twilioChannel.attributes.optLong("ChannelId")

            // Load channels that are not in the existing list yet
            if (channels.none { it.id == channelId }) {
                // Each missing channel gets its own coroutine, and the loop does not wait for any
                // of them.
                GlobalScope.launch(Dispatchers.Main) {
                    val channel = getChannel(channelId).channel
                    if (channel != null) {
                        channels.add(channel)
                        (channelsLiveData as MutableLiveData<List<ChatChannel>>).postValue(channels)
                    }
                }
            }
        }
    }

    fun onLoginCompleted() {
        GlobalScope.launch(Dispatchers.Main) {
            // Attached on the main thread as observeForever requires; reset detaches it.
            TwilioChatService.channels.observeForever(twilioChannelsObserver)
        }
    }

    /**
     * Clears the cached chat data and stops observing the Twilio channels.
     */
    fun reset(): Job {
        // Runs on the main thread so the LiveData values below can be set directly.
        return GlobalScope.launch(Dispatchers.Main) {
            syncedChannelSids = emptyList()
            (channelsLiveData as MutableLiveData<List<ChatChannel>>).value = null
            // Cleared under the object's lock, the one updateActors holds, so a merge cannot
            // interleave with the clearing.
            synchronized(this@PrilavikChatService) { latestActors = null }
            (actorsLiveData as MutableLiveData<List<ChatActor>>).value = null
            // The observers are detached before shutdown, so no callbacks arrive for the closed
            // client.
            TwilioChatService.channels.removeObserver(twilioChannelsObserver)
            TwilioChatService.channels.removeObserver(channelsObserver)
            TwilioChatService.shutdown()
        }
    }

    fun onLastMessageArrived(message: Message) {
        AppLog.info("onLastMessageArrived: ${message.sid}", tag = "PrilavikChatService")
        // The Prilavik IDs come from the Twilio message's attributes; optLong gives 0 when one is
        // missing, and the check below then skips the message.
        val channelId = message.attributes.optLong("ChannelId")
        val messageId = message.attributes.optLong("MessageId")
        val clientPostId = message.attributes.optString("ClientPostId")

        AppLog.info("onMessageAdded with ChannelId: $channelId MessageId: $messageId", tag = "PrilavikChatService")
        if (channelId > 0 && messageId > 0) {
            GlobalScope.launch(Dispatchers.Main) {
                // Fetches the full message (preview false), passing on the ClientPostId attribute.
                val chatMessage = getMessage(channelId, messageId, false, clientPostId)
                if (chatMessage != null) {
                    // The channel is matched by the Twilio message's SID. If no channel matches,
                    // the list is left unchanged.
                    val channel = channelsLiveData.value?.firstOrNull { it.key == message.channelSid }
                    if (channel != null) {
                        // Unread count rises only for a message from another user: 3 becomes 4,
                        // while the current user's own message leaves it at 3; the last message is
                        // replaced in both cases.
                        updateChannel(channel.copy(
                            unreadMessages = if (chatMessage.actorId != UserData.oneUserId) channel.unreadMessages + 1 else channel.unreadMessages,
                            lastMessage = chatMessage))
                    }
                    // Listeners for this channel ID get the message even when no matching channel
                    // is in the list.
                    channelUpdateListeners[channelId]?.forEach {
                        it.onMessageArrived(chatMessage)
                    }
                } else {
                    AppLog.error("Could not get the details for message ${message.sid}. ChannelId: $channelId",
                            tag = "PrilavikChatService")
                }
            }
        }
    }

    fun onMemberAdded(member: Member) {
        AppLog.info("onMemberAdded: ${member.identity}", tag = "PrilavikChatService")
        // Matches the member's Twilio channel SID with ChatChannel.key; members of unknown
        // channels are ignored.
        val chatChannel = channelsLiveData.value?.firstOrNull { it.key == member.channel?.sid }
        if (chatChannel != null) {
            // The count goes up at once, before the member's details are fetched.
            updateChannel(chatChannel.copy(memberCount = chatChannel.memberCount + 1))
            val listeners = channelUpdateListeners[chatChannel.id]
            // Member details are fetched only when the channel has listeners.
            if (listeners != null) {
                // No dispatcher is named, so this runs on Dispatchers.Default and listeners are
                // called off the main thread.
                GlobalScope.launch {
                    // identity must be the numeric user ID; toLong throws NumberFormatException
                    // for any other text.
                    val members = getMembers(listOf(member.identity.toLong()))
                    if (members.isNotEmpty()) {
                        // getMembers also adds this member to the known actors
                        listeners.forEach {
                            it.onMemberAdded(members[0])
                        }
                    } else {
                        AppLog.error("onMemberAdded: We could not get the member details for member ${member.identity}. This channel will now contain a stale member list.",
                                tag = "PrilavikChatService")
                    }
                }
            }
        }
    }

    fun onMemberDeleted(member: Member) {
        AppLog.info("Received onMemberDeleted: ${member.identity} ${member.sid} ${member.channel?.sid}", tag = "PrilavikChatService")
        // A null identity becomes 0.
        val memberId = member.identity?.toLong() ?: 0
        val chatChannel = channelsLiveData.value?.firstOrNull { it.key == member.channel?.sid }

        if (chatChannel != null) {
            // Another member leaving lowers the count by one; when the current user is the one
            // removed, the whole channel is dropped instead.
            if (memberId != UserData.oneUserId) {
                updateChannel(chatChannel.copy(memberCount = chatChannel.memberCount - 1))
                val listeners = channelUpdateListeners[chatChannel.id]
                if (listeners != null) {
                    GlobalScope.launch {
                        // The departed member is looked up by ID for its details; if no actor
                        // comes back, listeners are not told.
                        val actor = getMembers(listOf(memberId)).firstOrNull { it.id == memberId }
                        if (actor != null) {
                            listeners.forEach { it.onMemberDeleted(actor) }
                        }
                    }
                }
            } else {
                // If we are being kicked, we immediately remove the conversation
                removeChannel(chatChannel.id)
            }
        }
    }

    fun onMemberUpdated(updateMember: TwilioMemberUpdated) {
        AppLog.info("Received onMemberUpdated: ${updateMember.member.identity} Reason: " +
                "${updateMember.updateReason.value} ${updateMember.updateReason.name}",
                tag = "PrilavikChatService")

        // Only a change of the last consumed message index is handled; every other reason is just
        // logged.
        if (updateMember.updateReason == Member.UpdateReason.LAST_CONSUMED_MESSAGE_INDEX) {

            val chatChannel = channelsLiveData.value?.firstOrNull { it.key == updateMember.member.channel?.sid }
            if (chatChannel != null) {
                val memberId = updateMember.member.identity.toLong()
                // Another member's new index goes to the channel's listeners; the current user's
                // own update clears the unread count instead.
                if (memberId != UserData.oneUserId) {
                    val listeners = channelUpdateListeners[chatChannel.id]
                    if (listeners != null) {
                        listeners.forEach {
                            it.onLastConsumedMessageIndexUpdated(updateMember.member.lastConsumedMessageIndex)
                        }
                    }
                } else {
                    // if it's for us, reset our unread count because it means we have read it
                    updateChannel(chatChannel.copy(unreadMessages = 0))
                }
            }
        }
    }

    /**
     * Synchronized with removeChannelMember, so the two never edit the member sets at the same
     * time.
     */
    @Synchronized
    fun addChannelMember(channel: Channel, member: Member) {
        val chatChannel = channelsLiveData.value?.firstOrNull { it.key == channel.sid }
        if (chatChannel != null) {
            val channelId = chatChannel.id
            val members = membersByChannel[channelId] ?: mutableSetOf()
            members.add(member)
            membersByChannel[channelId] = members
            channelUpdateListeners[channelId]?.forEach {
                // Listeners get a copy, so later changes to the set do not alter the list they
                // hold.
                it.onMembersUpdated(members.toList())
            }
        }
    }

    @Synchronized
    fun removeChannelMember(channel: Channel, member: Member) {
        val chatChannel = channelsLiveData.value?.firstOrNull { it.key == channel.sid }
        if (chatChannel != null) {
            val channelId = chatChannel.id
            val members = membersByChannel[channelId] ?: mutableSetOf()
            members.remove(member)
            // An emptied set is taken out of the map, so addListener then sends nothing for that
            // channel; the listeners here still receive the empty list.
            if (members.isEmpty()) {
                membersByChannel.remove(channelId)
            } else {
                membersByChannel[channelId] = members
            }
            channelUpdateListeners[channelId]?.forEach {
                it.onMembersUpdated(members.toList())
            }
        }
    }

    fun updateChannel(newChannel: ChatChannel) {
        // Does nothing when no channel list is loaded yet.
        val listValue = channelsLiveData.value?.toMutableList() ?: return
        // The channel is matched by id, and the whole entry is replaced by newChannel.
        val existingChannelIndex = listValue.indexOfFirst { it.id == newChannel.id }
        if (existingChannelIndex != -1) {
            listValue[existingChannelIndex] = newChannel
            // Unread total is recomputed from the edited list: channels with 2 and 4 unread, after
            // the second goes to 5, give 7.
            val unreadCount = listValue.sumBy { it.unreadMessages }
            val prevUnread = ChatState.count.value
            if (prevUnread == null || prevUnread != unreadCount) {
                // Set with setValue, like the list below, so updateChannel must be called on the
                // main thread.
                ChatState.count.value = unreadCount
            }
            (channelsLiveData as MutableLiveData<List<ChatChannel>>).value = listValue
        } else {
            val existingChannelIds = listValue.joinToString {
                it.id.toString()
            }
            AppLog.error("Tried to update non-existent channel. Channel ID: ${newChannel.id}; Existing Channel IDs: $existingChannelIds",
                    tag = "PrilavikChatService")
        }
    }

    private fun removeChannel(chatChannelId: Long) {
        // Works on a copy and sets it back with setValue, so this also needs the main thread; an
        // unknown ID is only logged.
        val listValue = channelsLiveData.value?.toMutableList() ?: return
        val existingChannelIndex = listValue.indexOfFirst { it.id == chatChannelId }
        if (existingChannelIndex != -1) {
            listValue.removeAt(existingChannelIndex)
            (channelsLiveData as MutableLiveData<List<ChatChannel>>).value = listValue
        } else {
            val existingChannelIds = listValue.joinToString {
                it.id.toString()
            }
            AppLog.error("Tried to delete non-existent channel. Channel ID: $chatChannelId Existing Channel IDs: $existingChannelIds",
                    tag = "PrilavikChatService")
        }
    }

    /**
     * Goes through updateChannel, so the total unread count is recomputed as well; an ID not in
     * the list changes nothing.
     */
    fun resetUnreadCount(channelId: Long) {
        val channel = channelsLiveData.value?.firstOrNull { it.id == channelId }
        if (channel != null) {
            updateChannel(channel.copy(unreadMessages = 0))
        }
    }
    //endregion
}
