/*
 * Holds a card header's two optional label texts, each null when absent.
 */
package com.prilavik.one.data

data class CardHeader(val cardTypeLabel: String?,
                      val cardActionLabel: String?) {

    override fun toString(): String {
        return "CardHeader(cardTypeLabel=$cardTypeLabel, cardActionLabel=$cardActionLabel)"
    }
}
