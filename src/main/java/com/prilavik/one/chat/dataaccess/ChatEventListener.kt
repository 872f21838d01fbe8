package com.prilavik.one.chat.dataaccess

import com.prilavik.one.chat.model.ChatActor
import com.prilavik.one.chat.model.ChatMessage
import com.twilio.chat.Member

/**
 * Implementations receive Twilio Member objects directly, so they depend on the Twilio chat
 * library types.
 */
interface ChatEventListener {

    fun setChatListener(messageCallback: ChatMessage)

    fun addListener(memberCallback: ChatActor)

    fun removeListener(memberCallback: ChatActor)

    fun onMembersUpdated(members: List<Member>)

    /**
     * The channel is identified only by its numeric id here.
     */
    fun onChannelRemoved(channelId: Long)
}
