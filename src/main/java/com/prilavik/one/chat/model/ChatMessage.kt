/*
 * Holds one chat message and builds it from server JSON through the companion Parser. parse reads
 * the plain fields, finds the sender in an embedded Actor object or in a caller-supplied actor
 * list, maps Type to ChatMessageType and keeps only the first attachment.
 */
package com.prilavik.one.chat.model

import android.graphics.Bitmap
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.utils.TextUtils
import org.json.JSONObject
import java.util.Date

data class ChatMessage(
    val id: Long,
    val message: String?,
    val actorId: Long,
    val date: Date,
    val index: Long,
    val actor: ChatActor?, val type: ChatMessageType = ChatMessageType.Normal, val attachment: ChatAttachment? = null, val previewAttachment: Bitmap? = null, val clientPostId: String? = null, val failure: Boolean = false) {
    /**
     * Set once at construction; a null actor gives an empty name rather than null.
     */
    val actorName: String = actor?.name ?: ""

    companion object Parser {
        fun parse(jsonObject: JSONObject, channelId: Long = -1, actors: List<ChatActor>? = null, clientPostId: String? = null): ChatMessage {

            val id = jsonObject.optLong("Id")
            val message = JsonUtils.getString(jsonObject, "Message")
            val actorId = jsonObject.optLong("ActorId")
            val index = jsonObject.optLong("Index")
            // Date is mandatory: if TextUtils.toDate yields null, the whole message is rejected.
            val date = TextUtils.toDate(JsonUtils.getString(jsonObject, "Date"))
                ?: throw IllegalArgumentException("Received ChatMessage with a null date: ${jsonObject.optString("Date")}")

            var actor: ChatActor? = null
            val actorObj = jsonObject.optJSONObject("Actor")
            if (actorObj != null) {
                actor = ChatActor.parser.fromJson(actorObj)
            } else {
                // With no list or an ActorId of 0, the actor stays null. Otherwise an id missing
                // from the list throws, because let yields a non-null Unit only on a match.
                if (actors != null && actorId != 0L) {
                    actors.find { it.id == actorId }?.let { actor = it } ?: throw IllegalArgumentException("Could not find Actor ($actorId) in any list for Channel: $channelId")
                }
            }

            // opt returns the raw value, so only 0 and 1 match; a missing Type (null) or any other
            // value falls to else and throws.
            val type = when (jsonObject.opt("Type")) {
                0 -> {
                    // This is a normal message
                    ChatMessageType.Normal
                }
                1 -> {
                    // This is an informational message
                    ChatMessageType.Info
                }
                else -> {
                    throw IllegalArgumentException("Message type ${jsonObject.opt("Type")} not yet supported.")
                }
            }

            val attachments = jsonObject.optJSONArray("Attachments")
            var attachment: ChatAttachment? = null
            // A failure parsing the first attachment is logged and leaves attachment null, so the
            // message is still built.
            if (attachments != null && attachments.length() > 0) {
                // We have at least one attachment, but we might have more - for now, only show one attachment
                try {
                    attachment = ChatAttachment.parser.fromJson(attachments.getJSONObject(0))
                } catch (e: Exception) {
                    AppLog.error("Failed to create ChatAttachment: $attachments[0]", tag = "ChatMessage")
                }
            }

            // previewAttachment and failure keep their defaults of null and false.
            return ChatMessage(id,
                message,
                actorId,
                date,
                index,
                actor,
                type,
                attachment,
                clientPostId = clientPostId)
        }
    }
}
