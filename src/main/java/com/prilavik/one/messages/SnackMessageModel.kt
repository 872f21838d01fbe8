/*
 * A snackbar UiMessage with text, a delay, a dismiss callback and one titled action.
 */
package com.prilavik.one.messages

data class SnackMessageModel(val text: String,
                        val delay: Int,
                        val onDismiss: () -> Unit,
                        val actionTitle: String,
                        val action: () -> Unit
) : UiMessage()
