/*
 * Holds a card index that can be set after creation and runs a supplied callback when the card
 * repository reports a removal whose id equals that index; the private constructor leaves the
 * nested factory as the way to create it.
 */
package com.prilavik.one.cards.model

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prilavik.one.main.dataaccess.CardRepository

class CardIndexViewModel private constructor(
    private val onCardRemovedListener: () -> Unit
) : ViewModel() {
    /**
     * Starts at -1, so until it is assigned, only a removal reported with id -1 triggers the
     * callback.
     */
    var cardIndex: Int = -1

    init {
        CardRepository.addRemoveListener(this) { removedId, _ ->
            if (removedId == cardIndex) {
                onCardRemovedListener()
            }
        }
    }

    class Factory(private val onCardRemovedListener: () -> Unit) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CardIndexViewModel(onCardRemovedListener) as T
        }
    }
}
