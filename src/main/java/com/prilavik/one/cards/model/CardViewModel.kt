/*
 * Ties a fixed card id to a callback that runs when the card repository reports that id removed.
 * It also offers two coroutine scopes, on the default and main dispatchers, that share one job.
 */
package com.prilavik.one.cards.model

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prilavik.one.main.dataaccess.CardRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class CardViewModel private constructor(val cardId: Int, private val onCardRemovedListener: () -> Unit) : ViewModel() {
    /**
     * This is the parent of both scopes, so cancelling it in onCleared stops coroutines launched
     * on either scope.
     */
    private val job = Job()
    val defaultScope = CoroutineScope(Dispatchers.Default + job)
    val mainScope = CoroutineScope(Dispatchers.Main + job)

    init {
        CardRepository.addRemoveListener(this) { removedId, _ ->
            if (removedId == cardId) {
                onCardRemovedListener()
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }

    /**
     * Passes the id and callback through, because the constructor is private.
     */
    class Factory(private val cardId: Int, private val onCardRemovedListener: () -> Unit) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CardViewModel(cardId, onCardRemovedListener) as T
        }
    }
}
