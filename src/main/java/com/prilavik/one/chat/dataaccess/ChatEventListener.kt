/*
 * Receives chat events: new messages, members added or removed, member updates, and changes to the
 * last consumed message index.
 */
package com.prilavik.one.chat.dataaccess

import com.prilavik.one.chat.model.ChatActor
import com.prilavik.one.chat.model.ChatMessage
import com.twilio.chat.Member

interface ChatEventListener {

    fun onMessageArrived(message: ChatMessage)

    fun onMemberAdded(member: ChatActor)

    fun onMemberDeleted(member: ChatActor)

    /**
     * Unlike the add and delete callbacks, this one receives Twilio Member objects rather than
     * ChatActor.
     */
    fun onMembersUpdated(members: List<Member>)

    fun onLastConsumedMessageIndexUpdated(index: Long)
}
