/*
 * Pairs an id with a private title; generated equals and hashCode compare both.
 */
package com.prilavik.one.data

data class Channel(val id: Long,
                   private val title: String)
