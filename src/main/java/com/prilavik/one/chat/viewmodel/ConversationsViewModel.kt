package com.prilavik.one.chat.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.prilavik.one.chat.dataaccess.PrilavikChatService
import com.prilavik.one.chat.model.ChatChannel
import com.prilavik.one.common.dataaccess.TenantSettings

/**
 * Exposes the channel list held by the chat service.
 */
class ConversationsViewModel : ViewModel() {
    val conversations: LiveData<List<ChatChannel>> = PrilavikChatService.channelsLiveData
    val unreadCount: LiveData<Int> = TenantSettings.primaryColor

    init {
        // Registers the update listener each time a ViewModel is created.
        PrilavikChatService.registerUpdateListener()
    }

}
