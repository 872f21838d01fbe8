package com.prilavik.one.main.dataaccess

import com.prilavik.one.data.Card

internal class AddOrReplaceCardLambda(
    private val card: Card
) {
    suspend operator fun invoke() {
        // With no pool yet, a new map is created and published below.
        val pool = CardRepository.cardPool.value ?: mutableMapOf()
        val oldCard = pool[card.id]
        pool[card.id] = card
        CardRepository.cardPool.value = pool
        // Carry the replaced card's modified state over to the new card.
        if (oldCard != null && oldCard.definition.state.isModified()) {
            card.definition.state.copyFrom(
                oldCard.definition.state
            )
        }
    }
}
