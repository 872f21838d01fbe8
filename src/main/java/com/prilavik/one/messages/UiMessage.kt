/*
 * Sealed, so every subclass is declared in this module and package, which lets a when expression
 * over UiMessage be exhaustive.
 */
package com.prilavik.one.messages

sealed class UiMessage
