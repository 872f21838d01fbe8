/*
 * Carries a network call's status, optional data and status code.
 */
package com.prilavik.one.messages

data class NetworkResource<out T>(
    val status: NetworkStatus,
    val data: T?,
    val statusCode: Int
)
