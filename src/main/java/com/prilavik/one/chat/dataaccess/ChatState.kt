package com.prilavik.one.chat.dataaccess

import androidx.lifecycle.p

/**
 * A Kotlin object is a single shared instance, so these fields are process-wide.
 */
object ChatState {

    val enabled = p<Boolean>()
    val count = p<Int>()
    val message = p<String>()

}
