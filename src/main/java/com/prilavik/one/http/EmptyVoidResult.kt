/*
 * Shared single instance of a void result with no value.
 */
package com.prilavik.one.http

object EmptyVoidResult : VoidResult()
