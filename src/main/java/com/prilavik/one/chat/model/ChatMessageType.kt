package com.prilavik.one.chat.model

/**
 * Maps the numeric Type field: 0 is Normal, 1 is Info.
 */
enum class ChatMessageType {
    /**
     * A normal message
     */
    Normal,
    /**
     * An informational message
     */
    Info
}
