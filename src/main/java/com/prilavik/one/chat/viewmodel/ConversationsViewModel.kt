/*
 * Exposes the chat service's channel list and shared unread count as LiveData, and registers for
 * service updates when created.
 */
package com.prilavik.one.chat.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.prilavik.one.chat.dataaccess.ChatState
import com.prilavik.one.chat.dataaccess.PrilavikChatService
import com.prilavik.one.chat.model.ChatChannel

class ConversationsViewModel : ViewModel() {
    val conversations: LiveData<List<ChatChannel>> = PrilavikChatService.channelsLiveData
    val unreadCount: LiveData<Int> = ChatState.count

    init {
        // Runs during construction, so registration happens for each new instance rather than on
        // first observation.
        PrilavikChatService.registerUpdateListener()
    }

}
