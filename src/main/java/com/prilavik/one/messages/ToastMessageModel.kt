/*
 * A UiMessage that carries only the text of a toast.
 */
package com.prilavik.one.messages

data class ToastMessageModel(val text: String) : UiMessage()
