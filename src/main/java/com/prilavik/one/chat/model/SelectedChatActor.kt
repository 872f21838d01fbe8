/*
 * Pairs a chat actor with two mutable selection flags.
 */
package com.prilavik.one.chat.model

data class SelectedChatActor(val actor: ChatActor, var isSelected: Boolean, var isUserSelected: Boolean)
