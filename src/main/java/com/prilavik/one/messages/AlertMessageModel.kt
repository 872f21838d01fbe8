/*
 * An alert UiMessage with an optional title, message, three optional actions and a cancel
 * callback.
 */
package com.prilavik.one.messages

data class AlertMessageModel(
    val title: String? = null,
    val message: String? = null,
    val positive: AlertActionModel? = null,
    val negative: AlertActionModel? = null,
    val neutral: AlertActionModel? = null,
    val cancel: (() -> Unit)? = null
) : UiMessage()
