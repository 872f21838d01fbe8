/*
 * Holds one terms-of-use text with its version number and language.
 */
package com.prilavik.one.messages

data class TermsOfUse(
    val version: Int,
    val content: String,
    val language: String
)
