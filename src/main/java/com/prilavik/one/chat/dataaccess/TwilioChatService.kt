/*
 * Wraps the Twilio Chat SDK in one shared object that gets an access token over HTTP, creates or
 * reuses a single ChatClient, keeps the token fresh through AccessManager and publishes the active
 * channels as LiveData. The flow starts with initialize, which calls fetchAccessToken; that stores
 * the token, calls createClient and then hands the token to AccessManager, whose expiry callbacks
 * run the same fetch again. Channel and client events arrive through the listener interfaces the
 * object implements. Join, add, invite and sync events add channels to the list, deletes remove
 * them, and message, member and typing events go to PrilavikChatService. shutdown detaches
 * everything and clears the token, so a later initialize fetches a new one.
 */
package com.prilavik.one.chat.dataaccess

import android.annotation.SuppressLint
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.PrilavikOne
import com.prilavik.one.chat.model.TwilioMemberUpdated
import com.prilavik.one.chat.viewmodel.ResultCallbackListener
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.JsonObjectResult
import com.prilavik.one.utils.AppLog
import com.twilio.accessmanager.AccessManager
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ChannelListener
import com.twilio.chat.ChatClient
import com.twilio.chat.ChatClientListener
import com.twilio.chat.ErrorInfo
import com.twilio.chat.Member
import com.twilio.chat.Message
import com.twilio.chat.User
import com.twilio.chat.internal.HandlerUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Token, client and channel list live in this singleton, so every caller sees the same state; the
 * object registers itself as listener on AccessManager, on the ChatClient and on each channel it
 * loads.
 */
object TwilioChatService : AccessManager.Listener, AccessManager.TokenUpdateListener, ChannelListener,
  ChatClientListener {
  /**
   * Null means no usable token: it is cleared on an empty response, on client-creation failure and
   * in shutdown, and initialize fetches only while it is null.
   */
  private var accessToken: String? = null

  @SuppressLint("StaticFieldLeak")
  private var client: ChatClient? = null

  /**
   * Exposed read-only; writers cast to MutableLiveData, using postValue from background paths and
   * value (main thread only) elsewhere.
   */
  val channels: LiveData<List<Channel>> = MutableLiveData()

  /**
   * First touched in fetchAccessToken after accessToken is stored, so the constructor receives the
   * first token; later fetches reach it only through updateToken.
   */
  private val accessManager by lazy {
    AccessManager(accessToken, this).also {
      it.addTokenUpdateListener(this)
    }
  }

  private val loginListenerHandler by lazy { HandlerUtil.setupListenerHandler() }

  /**
   * initListener runs on both success and failure, so callers learn the outcome from the resulting
   * state, not from the callback.
   */
  fun initialize(initListener: ActionCallback) {
    if (accessToken == null) {
      fetchAccessToken(
        ResultCallbackListener<ChatClient>(
          { error ->
            AppLog.error("Twilio ChatClient create failed: ${error.status} - ${error.message}", tag = "TwilioChatService")
            initListener.run()
          },
          {
            AppLog.info("Twilio ChatClient created", tag = "TwilioChatService")
            client = it
            initListener.run()
          }
        )
      )
    } else {
      // Posting keeps the callback asynchronous, matching the fetch path, rather than running it
      // inside initialize.
      loginListenerHandler.post { initListener.run() }
    }
  }

  /**
   * Precondition: accessToken is non-null, which fetchAccessToken guarantees by calling this only
   * after its empty-token check; otherwise the !! throws.
   */
  private fun createClient(listener: CallbackListener<ChatClient>) {
    if (client != null) {
      listener.onSuccess(client)
      return
    }

    val props = ChatClient.Properties.Builder()
      .setRegion("us1")
      .createProperties()

    ChatClient.create(PrilavikOne.instance, accessToken!!, props, listener)
  }

  /**
   * Refetches the token. With a client already present, createClient returns it unchanged, and the
   * new token reaches it through accessManager.updateToken, then onTokenUpdated, then
   * client.updateToken.
   */
  override fun onTokenWillExpire(accessManager: AccessManager) {
    AppLog.info("Twilio AccessManager token will expire", tag = "TwilioChatService")
    fetchAccessToken(
      ResultCallbackListener<ChatClient>(
        { error -> AppLog.error("Twilio ChatClient update failed: ${error.status} - ${error.message}", tag = "TwilioChatService") },
        {
          AppLog.info("Twilio ChatClient updated", tag = "TwilioChatService")
          client = it
        })
    )
  }

  /**
   * Same refresh path as onTokenWillExpire; the client reference is reassigned but normally stays
   * the same instance.
   */
  override fun onTokenExpired(accessManager: AccessManager) {
    AppLog.info("Twilio AccessManager token expired", tag = "TwilioChatService")
    fetchAccessToken(
      ResultCallbackListener<ChatClient>(
        { error -> AppLog.error("Twilio ChatClient update failed: ${error.status} - ${error.message}", tag = "TwilioChatService") },
        {
          AppLog.info("Twilio ChatClient updated", tag = "TwilioChatService")
          client = it
        })
    )
  }

  /**
   * Only logs; no refetch is started from here.
   */
  override fun onError(p0: AccessManager?, p1: String?) {
    AppLog.error("Twilio AccessManager failure: $p1", tag = "TwilioChatService")
  }

  override fun onTokenUpdated(token: String) {
    AppLog.info("Twilio AccessManager token updated", tag = "TwilioChatService")
    // Does nothing while client is null, so a token update before ChatClient.create has delivered
    // a client is not applied here.
    client?.updateToken(token, null)
  }

  /**
   * Runs on GlobalScope, so the listener is called from a coroutine worker thread, not the main
   * thread.
   */
  private fun fetchAccessToken(listener: CallbackListener<ChatClient>) =
    GlobalScope.launch {
      val queryResult = HttpHelper.get("chat/token/1")
      if (queryResult is JsonObjectResult) {
        accessToken = queryResult.jsonObject.optString("token")

        // An empty or missing token ends the fetch with the listener's error.
        if (accessToken.isNullOrEmpty()) {
          AppLog.error("Access Token task has failed, null token in response", tag = "TwilioChatService")
          accessToken = null
          // The error code is the HTTP status when a response exists, else 0.
          listener.onError(ErrorInfo(queryResult.response?.code() ?: 0, "No access token in response"))
          return@launch
        }

        AppLog.info("Access Token task complete", tag = "TwilioChatService")
        // On failure the token is cleared so the next initialize fetches again; on success this
        // object becomes the client listener before the caller's listener sees the client.
        createClient(ResultCallbackListener<ChatClient>({ error ->
          accessToken = null
          listener.onError(error)
        }) {
          it.setListener(this@TwilioChatService)
          listener.onSuccess(it)
        })

        // Runs right after client creation is started, without waiting for it to finish.
        accessManager.updateToken(accessToken)

      } else {
        AppLog.error("Getting access token failure: ${queryResult.data}", tag = "TwilioChatService")
        // Non-JSON results leave accessToken unchanged and report the status code, or 0 when there
        // is no response.
        listener.onError(ErrorInfo(queryResult.response?.code() ?: 0, "Getting access token failed"))
      }
    }

  /**
   * Replaces the whole published list with the channels found for channelKeys. Channels added by
   * events before this completes are not kept.
   */
  fun loadChannels(channelKeys: List<String>) =
    GlobalScope.launch {
      val loadingChannelJobs = mutableSetOf<Job>()
      val channelsList = mutableListOf<Channel>()
      // Children inherit the multi-threaded default dispatcher, so appends to channelsList are
      // serialized on this lock.
      val lockObject = Any()
      for (channelKey in channelKeys) {
        val job = launch {
          // A channel that fails to load, or a missing client, resumes with null and is left out.
          val channel = suspendCoroutine<Channel?> { continuation ->
            client?.channels?.getChannel(channelKey, ResultCallbackListener<Channel>({ continuation.resume(null) }) {
              // The listener is attached before resuming, so the channel already reports events
              // once it is published.
              it.addListener(this@TwilioChatService)
              continuation.resume(it)
            }) ?: continuation.resume(null)
          }

          // Order follows completion, not channelKeys: keys A, B with B loading first give [B, A].
          if (channel != null) synchronized(lockObject) { channelsList.add(channel) }
        }

        loadingChannelJobs.add(job)
      }

      // All getChannel calls run concurrently; the list is published only after every one has
      // resumed.
      loadingChannelJobs.forEach { job ->
        job.join()
      }

      (channels as MutableLiveData).postValue(channelsList)
    }

  /**
   * Edits a copy of the current list; a null or unknown sid changes nothing, and postValue applies
   * the change later.
   */
  fun removeChannel(sid: String?) {
    val currentChannels = channels.value?.toMutableList() ?: mutableListOf()
    val channel = currentChannels.find { it.sid == sid }

    if (channel != null) {
      channel.removeAllListeners()
      currentChannels.remove(channel)
      (channels as MutableLiveData).postValue(currentChannels)
    }
  }

  /**
   * Sets value directly, so it must run on the main thread. Channel listeners are removed before
   * the list is emptied, then the client is detached and disposed.
   */
  fun shutdown() {
    channels.value?.forEach {
      it.removeAllListeners()
    }

    (channels as MutableLiveData).value = emptyList()
    client?.let {
      it.removeListener()
      it.dispose()
      client = null
    }
    accessToken = null
  }

  /**
   * Acts only on channels in the current list; an unknown sid or a channel without messages is
   * silently skipped.
   */
  fun setLastConsumedIndex(sid: String?, index: Long) {
    channels.value?.find { it.sid == sid }?.let {
      it.messages?.setLastConsumedMessageIndexWithResult(index, ResultCallbackListener<Long> { result ->
        AppLog.info("setLastConsumedMessageIndexWithResult completed $index $result", tag = "TwilioChatService")
      })
    }
  }

  /**
   * Same lookup rule as setLastConsumedIndex: only listed channels send a typing signal.
   */
  fun startTyping(sid: String?) {
    channels.value?.find { it.sid == sid }?.let {
      it.typing()
      AppLog.info("Started typing ${sid}}", tag = "TwilioChatService")
    }
  }

  /**
   * Joined, added, invited and sync-change events all go through addChannel, so its filter and
   * duplicate check apply to each.
   */
  override fun onChannelJoined(channel: Channel) {
    AppLog.info("Received onChannelJoined: ${channel.sid}", tag = "TwilioChatService")
    addChannel(channel)
  }

  override fun onChannelAdded(channel: Channel) {
    AppLog.info("Received onChannelAdded: ${channel.sid}", tag = "TwilioChatService")
    addChannel(channel)
  }

  override fun onChannelInvited(channel: Channel) {
    AppLog.info("Received onChannelInvited: ${channel.sid}", tag = "TwilioChatService")
    addChannel(channel)
  }

  override fun onChannelSynchronizationChange(channel: Channel) {
    AppLog.info("Received onChannelSynchronizationChange: ${channel.sid}", tag = "TwilioChatService")
    addChannel(channel)
  }

  /// helper function when we recieve a new channel add it to the registry
  private fun addChannel(channel: Channel) =
    channel.let {
      AppLog.info("AddChannel ChannelSid: " + channel.sid, tag = "TwilioChatService")
      // The listener is attached even if the channel is then left out. optLong gives 0 for a
      // missing ChannelId, so ChannelId 42 is listed while a missing one is not; a sid already
      // present is not added twice.
      channel.addListener(this)
      val frameworkChannelId = channel.attributes.optLong("ChannelId")
      if (frameworkChannelId > 0) {
        val currentChannels = channels.value?.toMutableList() ?: mutableListOf()
        if (currentChannels.find { it.sid == channel.sid } == null) {
          currentChannels.add(channel)
          (channels as MutableLiveData).value = currentChannels
        }
      }
    }

  /**
   * Only logs; listed channels are not refreshed here.
   */
  override fun onChannelUpdated(channel: Channel, reason: Channel.UpdateReason) {
    AppLog.info("Received onChannelUpdated: ${channel.sid}", tag = "TwilioChatService")
  }

  override fun onChannelDeleted(channel: Channel) {
    AppLog.info("Received onChannelDeleted: ${channel.sid}", tag = "TwilioChatService")

    // Looks up the listed instance by sid, since the event's channel object may differ, and
    // removes that instance from the current value.
    val deleteChannel = channels.value?.find { it.sid == channel.sid }
    if (deleteChannel != null) {
      deleteChannel.removeAllListeners()
      (channels as MutableLiveData).postValue(channels.value?.minus(deleteChannel))
    }
  }

  override fun onSynchronizationChanged(channel: Channel) {
    AppLog.info("Received onSynchronizationChanged: ${channel.sid} ${channel.synchronizationStatus}", tag = "TwilioChatService")
    // Same filter and duplicate check as addChannel, but no listener is attached here.
    if (channel.attributes.optLong("ChannelId") > 0) {
      val currentChannels = channels.value?.toMutableList() ?: mutableListOf()
      if (currentChannels.find { it.sid == channel.sid } == null) {
        currentChannels.add(channel)
        (channels as MutableLiveData).value = currentChannels
      }
    }
  }

  // region ChatClientListener

  override fun onClientSynchronization(status: ChatClient.SynchronizationStatus) {
    // Client-level callbacks from here to onConnectionStateChange only log.
    AppLog.info("Received onClientSynchronization: ${status.value}", tag = "TwilioChatService")
  }

  override fun onUserUpdated(user: User, reason: User.UpdateReason) {
    AppLog.info("Received onUserUpdated: ${user.friendlyName}", tag = "TwilioChatService")
  }

  override fun onUserSubscribed(user: User) {
    AppLog.info("Received onUserSubscribed: ${user.friendlyName}", tag = "TwilioChatService")
  }

  override fun onUserUnsubscribed(user: User) {
    AppLog.info("Received onUserUnsubscribed: ${user.friendlyName}", tag = "TwilioChatService")
  }

  override fun onNewMessageNotification(p0: String?, p1: String?, p2: Long) {
    AppLog.info("Received onNewMessageNotification: $p0 $p1 $p2", tag = "TwilioChatService")
  }

  override fun onAddedToChannelNotification(p0: String?) {
    AppLog.info("Received onAddedToChannelNotification: $p0", tag = "TwilioChatService")
  }

  override fun onInvitedToChannelNotification(p0: String?) {
    AppLog.info("Received onInvitedToChannelNotification: $p0", tag = "TwilioChatService")
  }

  override fun onRemovedFromChannelNotification(p0: String?) {
    AppLog.info("Received onRemovedFromChannelNotification: $p0", tag = "TwilioChatService")
  }

  override fun onNotificationSubscribed() {
    AppLog.info("Received onNotificationSubscribed", tag = "TwilioChatService")
  }

  override fun onNotificationFailed(errorInfo: ErrorInfo) {
    AppLog.info("Received onNotificationFailed: ${errorInfo.message}", tag = "TwilioChatService")
  }

  override fun onError(errorInfo: ErrorInfo) {
    AppLog.info("Received onError: ${errorInfo.message}", tag = "TwilioChatService")
  }

  override fun onConnectionStateChange(connectionState: ChatClient.ConnectionState) {
    AppLog.info("Received onConnectionStateChange: ${connectionState.name}", tag = "TwilioChatService")
  }

  // endregion

  // region ChannelListener

  override fun onMessageAdded(message: Message) {
    // Both added and updated messages are forwarded as the last message for PrilavikChatService.
    AppLog.info("Received onMessageAdded ${message.sid}", tag = "TwilioChatService")
    PrilavikChatService.onLastMessageArrived(message)
  }

  override fun onMessageUpdated(message: Message, reason: Message.UpdateReason) {
    AppLog.info("Received onMessageUpdated: MessageSid: ${message.sid} Reason: ${reason.name}", tag = "TwilioChatService")
    PrilavikChatService.onLastMessageArrived(message)
  }

  /**
   * Deletions are only logged, not forwarded.
   */
  override fun onMessageDeleted(message: Message?) {
    AppLog.info("Received onMessageDeleted: MessageSid: ${message?.sid}", tag = "TwilioChatService")
  }

  override fun onMemberAdded(member: Member?) {
    AppLog.info("Received onMemberAdded Sid: ${member?.sid}", tag = "TwilioChatService")
    // Null members are dropped; forwarding happens only for non-null ones.
    if (member != null) {
      PrilavikChatService.onMemberAdded(member)
    }
  }

  override fun onMemberUpdated(member: Member?, reason: Member.UpdateReason) {
    AppLog.info("Received onMemberUpdated: ${member?.sid}", tag = "TwilioChatService")
    if (member != null) {
      PrilavikChatService.onMemberUpdated(TwilioMemberUpdated(member, reason))
    }
  }

  override fun onMemberDeleted(member: Member?) {
    AppLog.info("Received onMemberDeleted: ${member?.sid}", tag = "TwilioChatService")
    if (member != null) {
      PrilavikChatService.onMemberDeleted(member)
    }
  }

  override fun onTypingStarted(channel: Channel?, member: Member?) {
    AppLog.info("Received onTypingStarted: ${member?.sid}", tag = "TwilioChatService")
    // Typing start forwards to addChannelMember and typing end to removeChannelMember; either
    // event is ignored if channel or member is null.
    if (channel != null && member != null) {
      PrilavikChatService.addChannelMember(channel, member)
    }
  }

  override fun onTypingEnded(channel: Channel?, member: Member?) {
    AppLog.info("Received onTypingEnded: ${member?.sid}", tag = "TwilioChatService")
    if (channel != null && member != null) {
      PrilavikChatService.removeChannelMember(channel, member)
    }
  }

  // endregion
}
