package com.prilavik.one.chat.model

import org.json.JSONObject

/**
 * A file attached to a chat message; the server serves it under its id and name.
 */
data class ChatAttachment(val fileId: String, val fileName: String) {

    companion object parser {
        /**
         * Throws JSONException when FileId or FileName is missing.
         */
        fun fromJson(json: JSONObject): ChatAttachment =
            ChatAttachment(json.getString("FileId"), json.getString("FileName"))
    }
}
