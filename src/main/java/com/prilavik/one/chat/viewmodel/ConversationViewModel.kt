/*
 * Backs one chat conversation screen by holding the channel, its members and its messages as
 * LiveData and sending the user's input back to the chat services. The init block hands this
 * object to TwilioChatService, and run then loads the channel and conversation on a background
 * scope and registers for updates. A sent message shows at once as a local entry tagged with a
 * random client post id, and onMessageArrived later replaces it. A picture attachment flows from
 * bitmap to JPEG bytes to a downsampled preview to a visibility flag, through the two observer
 * classes.
 */
package com.prilavik.one.chat.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.chat.dataaccess.ActionCallback
import com.prilavik.one.chat.dataaccess.ChatEventListener
import com.prilavik.one.chat.dataaccess.ChatState
import com.prilavik.one.chat.dataaccess.PrilavikChatService
import com.prilavik.one.chat.dataaccess.TwilioChatService
import com.prilavik.one.chat.model.ChatActor
import com.prilavik.one.chat.model.ChatChannel
import com.prilavik.one.chat.model.ChatConversation
import com.prilavik.one.chat.model.ChatMessage
import com.prilavik.one.chat.model.ChatMessageType
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.common.dataaccess.UserData
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.http.BoolResult
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.utils.AppLog
import com.twilio.chat.Member
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConversationViewModel(val channelId: Long) : ViewModel(), ChatEventListener, ActionCallback {

    /**
     * Both scopes share this job, so cancelling it in onCleared stops background and main-thread
     * work together.
     */
    private val viewModelJob = Job()
    /**
     * Internal so that PreviewPictureObserver can decode bitmaps off the main thread.
     */
    internal val viewModelScope = CoroutineScope(Dispatchers.Default + viewModelJob)
    private val uiScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    val scope get() = uiScope

    val membersLiveData: LiveData<List<ChatActor>>
        get() = members

    val messagesLiveData: LiveData<List<ChatMessage>>
        get() = messages

    private val messages = MutableLiveData<List<ChatMessage>>()

    private val members = MutableLiveData<List<ChatActor>>()

    val channel: MutableLiveData<ChatChannel> = MutableLiveData()
    val channelDetails: MutableLiveData<ChatConversation> = MutableLiveData()
    val memberNames: LiveData<List<String>> = MutableLiveData()

    val messageText: MutableLiveData<String> = MutableLiveData()

    /**
     * Exposes ChatState.message directly rather than a value owned by this view model.
     */
    val typingState: MutableLiveData<String> = ChatState.message

    val errorMessage: MutableLiveData<String> = MutableLiveData()

    /**
     * Holds the JPEG-compressed attachment; writers cast it to MutableLiveData because it is typed
     * read-only.
     */
    private val pictureBytes: LiveData<ByteArray?> = MutableLiveData()

    /**
     * Recomputes a downsampled preview each time pictureBytes changes.
     */
    val previewPictureAttachment: LiveData<Bitmap?> = MediatorLiveData<Bitmap?>().also {
        it.addSource(pictureBytes, PreviewPictureObserver(it, this))
    }
    val hasPicture: LiveData<Boolean> = MediatorLiveData<Boolean>().also {
        it.addSource(previewPictureAttachment, PictureVisibilityObserver(it))
    }

    /**
     * Starts the chat service with this as listener; run then loads the channel.
     */
    init {
        TwilioChatService.initialize(this)
    }

    val attachmentsEnabled: LiveData<Boolean> = TenantSettings.chatAttachmentsEnabled

    fun resetUnreadCount() {
        PrilavikChatService.resetUnreadCount(channelId)
    }

    suspend fun leaveConversation(): Boolean {
        val delete = PrilavikChatService.leaveChannel(channelId)
        if (delete) {
            TwilioChatService.removeChannel(channel.value?.key)
        }
        return delete
    }

    suspend fun reportAbuse(): Boolean {
        return PrilavikChatService.reportAbuse(channelId)
    }

    fun sendMessage() {
        val localMessage = messageText.value ?: ""
        val localBitmap = previewPictureAttachment.value
        val localPictureBytes = pictureBytes.value
        // Only clears the attachment when compressed bytes exist, so a preview without bytes stays
        // in place.
        if (localPictureBytes != null) {
            (previewPictureAttachment as MutableLiveData<Bitmap?>).value = null
            (pictureBytes as MutableLiveData<ByteArray?>).value = null
        }
        messageText.value = ""
        val from = members.value?.firstOrNull { it.id == UserData.oneUserId }
        // New local index is one past the last message, e.g. last index 41 gives 42, and an empty
        // list gives 0.
        val messages = messages.value?.toMutableList() ?: mutableListOf()
        val index = if (messages.isEmpty()) {
            0L
        } else {
            messages.last().index + 1L
        }
        val postId = UUID.randomUUID().toString()
        val currentUserId = UserData.oneUserId ?: 0L

        // The postId stored here is what the failure path below and onMessageArrived use to find
        // this entry again.
        messages.add(
            ChatMessage(
                0L, localMessage,
                currentUserId, Calendar.getInstance().time,
                index, from, ChatMessageType.Normal, null, localBitmap, postId
            )
        )
        this.messages.value = messages
        viewModelScope.launch {
            val sendMessage = PrilavikChatService.sendMessage(channelId, localMessage, postId, localPictureBytes)
            // True when the code is outside 200..299 or there is no response at all, since a null
            // response makes the let yield null, which is not false; e.g. 201 gives false, while
            // 500 or null gives true.
            if (sendMessage.response?.code()?.let { it !in 200..299 } != false) {
                AppLog.error("Error sending chat message: ChannelId: $channelId Message: ($localMessage) Result: $sendMessage", tag = "ConversationViewModel")
                val resendMessage = messages.indexOfFirst { it.clientPostId == postId }
                if (resendMessage >= 0) {
                    // Only marks the local copy; the list captured before launch is reused, so
                    // entries arriving meanwhile through onMessageArrived may be overwritten by
                    // this post.
                    messages[resendMessage] = messages[resendMessage].copy(failure = true)
                    this@ConversationViewModel.messages.postValue(messages)
                }
                (sendMessage.data as? String)?.let { errorMessage.postValue(it) }
                    ?: run { errorMessage.postValue(PrilavikOne.instance.resources.getString(R.string.chat_send_message_error)) }
            }
        }
    }

    /**
     * Sends a typing signal for the channel key, passing null through if the channel is not loaded
     * yet.
     */
    fun toggleNotifications() {
        TwilioChatService.startTyping(channel.value?.key)
    }

    fun toggleMute() = viewModelScope.launch {

        val chatChannel = this@ConversationViewModel.channel.value ?: return@launch
        // mute holds the flipped notify flag, so true turns notifications on, which is why the
        // true branch reports unmuted.
        val mute = !chatChannel.notify
        val httpResult = HttpHelper.post(
            String.format(Locale.ROOT, "chat/Channels/%d/Notify/", channelId),
            mute
        )
        // Only a BoolResult counts as success; the copy is applied on Main so channel.value can be
        // set synchronously.
        if (httpResult is BoolResult) {
            withContext(Dispatchers.Main) {
                val channel = chatChannel.copy(notify = mute)
                this@ConversationViewModel.channel.value = channel
                PrilavikChatService.updateChannel(channel)
                if (mute) {
                    MessageQueue.showToast("Notifications have been unmuted for this conversation.")
                } else {
                    MessageQueue.showToast("Notifications have been muted for this conversation.")
                }
            }

        } else {
            MessageQueue.showToast("There was an issue while trying to mute/unmute the conversation.")
        }
    }

    /**
     * Invoked by run when the channel cannot be loaded; while null, nothing happens.
     */
    var leaveCallback: (() -> Unit)? = null

    /**
     * Null clears the bytes at once; otherwise the bitmap is compressed as JPEG at quality 80 in
     * the background, and posting the bytes triggers PreviewPictureObserver.
     */
    fun setPictureAttachment(mBitmap: Bitmap?) {
        pictureBytes as MutableLiveData<ByteArray?>
        if (mBitmap == null) {
            pictureBytes.value = null
            return
        }
        viewModelScope.launch {
            ByteArrayOutputStream().apply {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, this)
                pictureBytes.postValue(toByteArray())
            }
        }
    }

    /**
     * Picks a power-of-two sample size that keeps the decoded width at or above 350dp in pixels.
     * E.g. with reqWidth 700 and width 3000, halfWidth is 1500: 1500 ≥ 700 gives 2, 750 ≥ 700
     * gives 4, and 375 stops the loop, so the result is 4 and the decoded width is 750.
     */
    internal fun calculateInSampleSize(options: BitmapFactory.Options): Int {
        val width: Int = options.outWidth
        val reqWidth: Int = ImageUtils.dpToPx(350)
        var inSampleSize = 1

        if (width > reqWidth) {

            val halfWidth: Int = width / 2

            while (halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Drops the listener that run registered, then cancels both scopes.
     */
    override fun onCleared() {
        super.onCleared()
        PrilavikChatService.removeListener(this)
        viewModelJob.cancel()
    }

    /**
     * Needed because the view model takes channelId as a constructor argument, which the default
     * factory cannot supply.
     */
    class ConversationViewModelFactory(private val channelId: Long) :
        ViewModelProvider.NewInstanceFactory() {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ConversationViewModel(channelId) as T
        }
    }

    /**
     * Publishes the channel on success; a 404 shows a not-found dialog and a failed load shows a
     * toast with the code, and both invoke leaveCallback. The conversation is still fetched
     * afterwards in every case.
     */
    override fun run() {
        viewModelScope.launch {
            val chatChannel = PrilavikChatService.getChannel(channelId)
            if (chatChannel.channel != null) {
                channel.postValue(chatChannel.channel)
            } else if (chatChannel.code == 404) {
                MessageQueue.showDialogRes(
                    R.string.text_info,
                    R.string.chat_conversation_not_found, R.string.ok_text
                )
                leaveCallback?.invoke()
            } else {
                MessageQueue.showToast(
                    PrilavikOne.instance.getString(R.string.chat_conversation_unknown_error) + chatChannel.code
                )
                leaveCallback?.invoke()
            }
            // Marks the newest loaded message as consumed before publishing details, members and
            // messages.
            PrilavikChatService.getConversation(channelId)?.let { chatConversation ->
                chatConversation.messages.lastOrNull()?.let {
                    TwilioChatService.setLastConsumedIndex(chatChannel.channel?.key, it.index)
                }
                channelDetails.postValue(chatConversation)
                members.postValue(chatConversation.members)
                messages.postValue(chatConversation.messages)
            }
            // Added only after the initial load has been requested, so later events update the
            // loaded lists.
            PrilavikChatService.addListener(channelId, this@ConversationViewModel)
        }
    }

    /**
     * Removes any entry with the same id or client post id, which replaces an optimistic local
     * copy, then inserts after the last entry with a smaller index. E.g. indices [3,5,8] plus 6
     * gives [3,5,6,8]; if nothing is smaller, the message is appended at the end.
     */
    override fun onMessageArrived(message: ChatMessage) {
        TwilioChatService.setLastConsumedIndex(channel.value?.key, message.index)
        val mList = messages.value?.toMutableList() ?: mutableListOf()
        val mo = mList.firstOrNull { it.id == message.id || it.clientPostId == message.clientPostId }
        if (mo != null) {
            AppLog.checkTag("Replacing message: ChannelId: $channelId MessageId: ${message.id} ClientPostId: ${message.clientPostId}", tag = "ConversationViewModel")
            mList.remove(mo)
        }
        val index = mList.indexOfLast {
            it.index < message.index
        }
        if (index != -1) {
            mList.add(index + 1, message)
        } else {
            mList.add(message)
        }
        this.messages.postValue(mList)
    }

    override fun onMemberAdded(member: ChatActor) {
        val list = members.value?.toMutableList() ?: mutableListOf()
        list.add(member)
        members.postValue(list)
        viewModelScope.launch {
            val chatChannel = PrilavikChatService.getChannel(channelId)
            AppLog.checkTag("Channel Title: ${chatChannel.channel?.title}", tag = "ConversationViewModel")
            channel.postValue(chatChannel.channel)
        }
    }

    override fun onMemberDeleted(member: ChatActor) {
        // Ignores the current user's own removal, so the user's actor stays in the list.
        if (UserData.oneUserId != null && member.id == UserData.oneUserId) {
            return
        }
        val list = members.value?.toMutableList() ?: mutableListOf()
        // Removal relies on ChatActor equality to match the entry.
        list.remove(member)
        members.postValue(list)
        viewModelScope.launch {
            val chatChannel = PrilavikChatService.getChannel(channelId)
            AppLog.checkTag("Channel Title: ${chatChannel.channel?.title}", tag = "ConversationViewModel")
            channel.postValue(chatChannel.channel)
        }
    }

    /**
     * Keeps the names of loaded actors whose id matches a member identity parsed as Long; posts
     * null while channelDetails is unset.
     */
    override fun onMembersUpdated(members: List<Member>) {
        (memberNames as MutableLiveData<List<String>>).postValue(
            channelDetails.value?.members?.filter { actor -> members.map { it.identity.toLong() }.contains(actor.id) }?.map { it.name }
        )
    }

    /**
     * Records how far other members have read; nothing is posted until details are loaded.
     */
    override fun onLastConsumedMessageIndexUpdated(index: Long) {
        channelDetails.value?.let {
            channelDetails.postValue(it.copy(lastReadByOthers = index))
        }
    }
}
