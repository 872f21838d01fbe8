/*
 * Declares one callback that runs an action with no arguments and no result.
 */
package com.prilavik.one.chat.dataaccess

interface ActionCallback {

    fun run()
}
