package com.prilavik.one.chat.dataaccess

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.prilavik.one.chat.models.ChatActor
import com.prilavik.one.chat.models.ChatChannel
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

    val actors: LiveData<List<ChatActor>> = MutableLiveData()

    val channels: LiveData<List<ChatChannel>> = MutableLiveData()

    private var cachedChannels = listOf<Channel>()

    private val channelsObserver = Observer<List<Channel>> { twilioChannels ->
        cachedChannels = twilioChannels
    }

    private val channelUpdateListeners: MutableMap<Long, MutableList<ChatEventListener>> by lazy {
        mutableMapOf<Long, MutableList<ChatEventListener>>()
    }

    private val membersByChannel = mutableMapOf<Long, MutableSet<Member>>()

    fun registerUpdateListener() {
        TwilioChatService.instance.initialize(this)
    }

    fun refreshChannels(): Job = GlobalScope.launch(Dispatchers.Main) {
        cachedChannels = TwilioChatService.instance.getChannels()
    }

    fun addListener(channelId: Long, listener: ChatEventListener) {
        val channelListeners = channelUpdateListeners[channelId] ?: mutableListOf()
        channelListeners.add(listener)
        val members = membersByChannel[channelId]?.toList()
        if (members != null) {
            listener.onMembersUpdated(members)
        }
        channelUpdateListeners[channelId] = channelListeners
    }

    fun removeListener(listener: ChatEventListener) {
        channelUpdateListeners.values.forEach { list ->
            list.remove(listener)
        }
    }

    @Synchronized
    private fun launchSync(): Job = GlobalScope.launch {
        cachedChannels = TwilioChatService.instance.getChannels()
    }

    suspend fun getChannel(channelId: Long): ChannelResult {
        val httpResult = HttpHelper.instance.get("chat/User/Channels/$channelId")
        return if (httpResult.response?.code() == 200) {
            val obj = httpResult.data as JSONObject
            try {
                val chatChannel: ChatChannel = ChatChannel.fromJson(obj)
                val owner = chatChannel.owner
                if (owner != null) {
                    updateActors(listOf(owner))
                }
                ChannelResult(200, chatChannel)
            } catch (e: IllegalArgumentException) {
                AppLog.error("Error while getting channel data", e, tag = "PrilavikChatService")
                ChannelResult(0, null)
            }
        } else {
            AppLog.error("Error getting channel: $channelId - ${httpResult.data}", tag = "PrilavikChatService")
            val code = httpResult.response?.code() ?: 0
            ChannelResult(code, null)
        }
    }

    suspend fun leaveChannel(channelId: Long): Boolean {
        val httpResult = HttpHelper.instance.post("chat/Channels/$channelId/Leave")
        val result = if (httpResult.response?.code() == 200) {
            true
        } else {
            AppLog.error("Error leaving channel: $channelId - ${httpResult.data}", tag = "PrilavikChatService")
            false
        }
        return result
    }

    suspend fun getConversation(channelId: Long): ChatConversation? {
        val httpResult = HttpHelper.instance.get("chat/Channels/$channelId/Messages")
        val result = if (httpResult.response?.code() == 200) {
            try {
                val obj = httpResult.data as JSONObject
                val conversation = ChatConversation.fromJson(channelId, obj)
                updateActors(conversation.members)
                conversation
            } catch (e: JSONException) {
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
        val arg = if (preview) "true" else "false"
        val httpResult = HttpHelper.instance.get("chat/Channels/$channelId/Messages/$messageId?preview=$arg")
        val result: ChatMessage? = if (httpResult.response?.code() == 200) {
            try {
                val obj = httpResult.data as JSONObject
                val message = ChatMessage.parse(obj, clientPostId = clientPostId)
                if (message.author != null) {
                    updateActors(listOf(message.author))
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
        if (attachment == null) {
            actionString = "chat/Channels/$channelId/Message?clientPostId=$clientPostId"
            data = QuotedString(message)
        } else {
            actionString = "chat/Channels/$channelId/RichMessage?clientPostId=$clientPostId"
            data = MultipartBuilder()
                .addPart(MultipartBuilder.FilePart(
                    "Attachment", "${Date().time}.jpg", attachment, "image/jpeg"))
                .addPart(MultipartBuilder.FieldPart(
                    "Message", message))
        }
        return HttpHelper.instance.post(actionString, data)
    }

    suspend fun searchChatActors(searchText: String): List<ChatActor> {
        val escapedSearchText = URLEncoder.encode(searchText, "UTF-8")
        val httpResult = HttpHelper.instance.get("chat/Users?search=$escapedSearchText")
        val result = if (httpResult.response?.code() == 200) {
            val actorsJson = httpResult.data as JSONArray
            val items = mutableListOf<ChatActor>()
            (0 until actorsJson.length()).forEach {
                val data = actorsJson.getJSONObject(it)
                items.add(ChatActor.fromJson(data))
            }
            items
        } else {
            AppLog.error("Error searching for actors: SearchText: ($searchText) Result: ${httpResult}",
                    tag = "PrilavikChatService")
            listOf()
        }
        return result
    }

    suspend fun inviteMembers(channelId: Long, members: List<Long>): Boolean {
        val jsonMembersList = JSONArray(members)
        val httpResult = HttpHelper.instance.post("chat/Channels/$channelId/Invite", jsonMembersList)
        val result = if (httpResult.response?.code() == 200) {
            true
        } else {
            AppLog.error("Error inviting members to ChannelId: $channelId Members: ($members) Result: ${httpResult}",
                    tag = "PrilavikChatService")
            false
        }
        return result
    }

    private suspend fun getMembers(memberIds: List<Long>): List<ChatActor> {
        val jsonMembersList = JSONArray(memberIds)
        val encodedMembersList = URLEncoder.encode(jsonMembersList.toString(), "UTF-8")
        val httpResult = HttpHelper.instance.get("chat/Users/Names?jsonArray=$encodedMembersList")
        val result = if (httpResult.response?.code() == 200) {
            val actorsJson = httpResult.data as JSONArray
            val members = mutableListOf<ChatActor>()
            (0 until actorsJson.length()).forEach {
                val member = actorsJson.getJSONObject(it)
                members.add(ChatActor.fromJson(member))
            }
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
        val httpResult = HttpHelper.instance.post("chat/Channels", conversation.toJson())
        val newChannelId = if (httpResult.response?.code() == 200) {
            val obj = httpResult.data as JSONObject
            val newChatChannel = ChatChannel.fromJson(obj)
            val channelId = newChatChannel.id
            val channelsList = channels.value?.toMutableList() ?: mutableListOf()
            val existingChannel = channelsList.firstOrNull { it.id == channelId }
            if (existingChannel == null) {
                channelsList.add(newChatChannel)
                (channels as MutableLiveData<List<ChatChannel>>).value = channelsList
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
        val httpResult = HttpHelper.instance.post("chat/Channels/$channelId/reportabuse")
        val result = if (httpResult.response?.code() in 200..299) {
            true
        } else {
            AppLog.error("Error reporting chat abuse - channel: $channelId - ${httpResult.data}",
                    tag = "PrilavikChatService")
            false
        }
        return result
    }

    private fun updateActors(actor: List<ChatActor>) {
        val actorsClean = actor.distinctBy { it.id } //clean up any existing
        val actorsIds = actors.value?.map { it.id }
        val actorsFilter = actorsClean.filter { actorsIds?.contains(it.id) != true }
        if (actorsFilter.isNotEmpty()) {
            val list = actors.value?.toMutableList() ?: mutableListOf()
            list.addAll(actorsFilter)
            (actors as MutableLiveData<List<ChatActor>>).value = list
        }
    }

    override fun onClientReady() {
        launchSync()
        GlobalScope.launch(Dispatchers.Main) {
            TwilioChatService.instance.channels.observeForever(channelsObserver)
        }
    }

    suspend fun refreshChannelsSuspend(channelId: Long): Long {
        return createConversation(PrilavikConversation(null, listOf(channelId), true, 1))
    }

    fun onLastMessageArrived(message: Message) {
        AppLog.info("onLastMessageArrived: ${message.sid}", tag = "PrilavikChatService")
        val channelId = message.attributes.optLong("ChannelId")
        val messageId = message.attributes.optLong("MessageId")
        val clientPostId = message.attributes.optString("ClientPostId")

        AppLog.info("onMessageAdded with ChannelId: $channelId MessageId: $messageId", tag = "PrilavikChatService")
        if (channelId > 0 && messageId > 0) {
            GlobalScope.launch {
                val chatMessage = getMessage(channelId, messageId, false, clientPostId)
                if (chatMessage != null) {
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
        val chatChannel = channels.value?.firstOrNull { it.key == member.channel?.sid }
        if (chatChannel != null) {
            updateChannel(chatChannel.copy(memberCount = chatChannel.memberCount + 1))
            val listeners = channelUpdateListeners[chatChannel.id]
            if (listeners != null) {
                GlobalScope.launch {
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
        val memberId = member.identity?.toLong() ?: 0
        val chatChannel = channels.value?.firstOrNull { it.key == member.channel?.sid }

        if (chatChannel != null) {
            if (memberId != UserData.instance.oneUserId) {
                updateChannel(chatChannel.copy(memberCount = chatChannel.memberCount - 1))
                val listeners = channelUpdateListeners[chatChannel.id]
                if (listeners != null) {
                    GlobalScope.launch {
                        listeners.forEach { it.onMemberRemoved(memberId) }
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

        if (updateMember.updateReason == Member.UpdateReason.LAST_CONSUMED_MESSAGE_INDEX) {

            val chatChannel = channels.value?.firstOrNull { it.key == updateMember.member.channel?.sid }
            if (chatChannel != null) {
                val memberId = updateMember.member.identity.toLong()
                if (memberId != UserData.instance.oneUserId) {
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

    @Synchronized
    fun addChannelMember(channel: Channel, member: Member) {
        val chatChannel = channels.value?.firstOrNull { it.key == channel.sid }
        if (chatChannel != null) {
            val channelId = chatChannel.id
            val members = membersByChannel[channelId] ?: mutableSetOf()
            members.add(member)
            membersByChannel[channelId] = members
            channelUpdateListeners[channelId]?.forEach {
                it.onMembersUpdated(members.toList())
            }
        }
    }

    @Synchronized
    fun removeChannelMember(channel: Channel, member: Member) {
        val chatChannel = channels.value?.firstOrNull { it.key == channel.sid }
        if (chatChannel != null) {
            val channelId = chatChannel.id
            val members = membersByChannel[channelId] ?: mutableSetOf()
            members.remove(member)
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
        val listValue = channels.value?.toMutableList() ?: return
        val existingChannelIndex = listValue.indexOfFirst { it.id == newChannel.id }
        if (existingChannelIndex != -1) {
            listValue[existingChannelIndex] = newChannel
            val unreadCount = listValue.sumBy { it.unreadMessages }
            val prevUnread = UnreadCount.instance.value
            if (prevUnread == null || prevUnread != unreadCount) {
                UnreadCount.instance.value = unreadCount
            }
            (channels as MutableLiveData<List<ChatChannel>>).value = listValue
        } else {
            val existingChannelIds = listValue.joinToString {
                it.id.toString()
            }
            AppLog.error("Tried to update non-existent channel. Channel ID: ${newChannel.id}; Existing Channel IDs: $existingChannelIds",
                    tag = "PrilavikChatService")
        }
    }

    private fun removeChannel(chatChannelId: Long) {
        val listValue = channels.value?.toMutableList() ?: return
        val existingChannelIndex = listValue.indexOfFirst { it.id == chatChannelId }
        if (existingChannelIndex != -1) {
            listValue.removeAt(existingChannelIndex)
            (channels as MutableLiveData<List<ChatChannel>>).value = listValue
        } else {
            val existingChannelIds = listValue.joinToString {
                it.id.toString()
            }
            AppLog.error("Tried to delete non-existent channel. Channel ID: $chatChannelId Existing Channel IDs: $existingChannelIds",
                    tag = "PrilavikChatService")
        }
    }

    fun resetUnreadCount(channelId: Long) {
        val channel = channels.value?.firstOrNull { it.id == channelId }
        if (channel != null) {
            updateChannel(channel.copy(unreadMessages = 0))
        }
    }

    data class ChannelResult(val code: Int, val channel: ChatChannel?)
}
