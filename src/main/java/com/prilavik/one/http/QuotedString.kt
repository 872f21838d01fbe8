/*
 * Renders a message in double quotes with each inner quote backslash-escaped, so a"b prints as
 * "a\"b". Equality and the hash code depend on the message alone.
 */
package com.prilavik.one.http

class QuotedString(private val message: String) {

    override fun toString(): String {
        return String.format("\"%s\"", message.replace("\"", "\\\""))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuotedString) return false

        if (message != other.message) return false

        return true
    }

    override fun hashCode(): Int {
        return message.hashCode()
    }

}
