/*
 * Pairs a button label with the callback that runs when it is chosen.
 */
package com.prilavik.one.messages

data class AlertActionModel(val text: String, val action: () -> Unit)
