/*
 * The states a network request can report, including loading and timeout.
 */
package com.prilavik.one.messages

enum class NetworkStatus { SUCCESS,ERROR,LOADING,TIMEOUT }
