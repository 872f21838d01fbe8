package com.prilavik.one.main.dataaccess

import com.prilavik.one.data.Card
import com.prilavik.one.utils.AppLog
import kotlinx.coroutines.sync.withLock

internal class AddCardToHubLambda(
    private val card: Card
) {
    suspend operator fun invoke() {
        // Holding the mutex keeps the remove, lookup and insert steps atomic against other
        // card-pool edits.
        CardRepository.mutex.withLock {
            // An existing copy is removed first so the card ends up re-placed by its current date.
            if (CardRepository.cardPool.value?.get(card.id) != null) {
                CardRepository.removeCard(card)
            }

            CardRepository.cardPool.value?.let { cache ->
                val instance =
                    CardRepository.instances.find { it.type == CardRepository.StreamType.CardsStreamType }
                        ?: CardRepository.CardsInstance().also { CardRepository.instances.add(it) }

                // The list is edited in place, so the cards stream's current value changes before
                // it is reassigned.
                val currentList: MutableList<Int> = instance.cardIds.value ?: mutableListOf()

                if (!currentList.contains(card.id)) {

                    val cards = mutableListOf<Card>()

                    // Ids with no entry in the pool are skipped, so positions in cards can trail
                    // those in currentList.
                    currentList.forEach { id ->
                        cache[id]?.let { c ->
                            cards.add(c)
                        }
                    }

                    // Insert before the first card that is older than the new one.
                    val idx = cards.indexOfFirst { it.cardDate < card.cardDate }

                    // Keeps the list newest-first: dates 5, 3, 1 with a new date 4 gives index 1.
                    if (idx >= 0) {
                        currentList.add(idx, card.id)
                    } else {
                        // No older card exists, so the new card goes last.
                        currentList.add(card.id)
                    }

                    instance.cardIds.value = currentList
                }
            } ?: AppLog.error(
                "This should not happen. cardPool LiveData should have a non-null value."
            )
        }
    }
}
