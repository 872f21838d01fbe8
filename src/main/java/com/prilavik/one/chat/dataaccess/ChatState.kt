/*
 * A singleton holds chat values that observers can watch, shared across the process; each LiveData
 * starts unset.
 */
package com.prilavik.one.chat.dataaccess

import androidx.lifecycle.MutableLiveData

object ChatState {

    val enabled = MutableLiveData<Boolean>()
    val count = MutableLiveData<Int>()
    val message = MutableLiveData<String>()

}
