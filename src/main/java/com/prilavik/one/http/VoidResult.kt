/*
 * Result with no response, whose data is the Void it was given.
 */
package com.prilavik.one.http

open class VoidResult(val value: Void? = null) : Result<Void>(null, null) {
    override val data: Void?
        get() = value
}
