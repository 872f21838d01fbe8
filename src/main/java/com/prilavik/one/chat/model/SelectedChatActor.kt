package com.prilavik.one.chat.model

/**
 * Pairs an actor with two mutable selection flags kept apart from each other.
 */
data class SelectedChatActor(val actor: ChatActor, var selected: Boolean, var userSelected: Boolean)
