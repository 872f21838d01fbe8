package com.prilavik.one.main.dataaccess

import android.app.NotificationManager
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.data.Card
import com.prilavik.one.dialog.MessageQueue
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object CardRepository {

    private val cardPool by lazy { MutableLiveData<LinkedHashMap<Int, Card>>() }

    private val removeListeners = mutableMapOf<Int, (Int, Int) -> Unit>()

    private val cardLock by lazy { Mutex() }

    val selectedCard by lazy { MutableLiveData<Card?>() }

    fun getCard(cardId: Int) = cardPool.value?.get(cardId)

    /**
     * Resumes with null when offline or on the other outcome of whenOnline; the fetch runs in its
     * own coroutine, so the continuation is resumed once per path.
     */
    suspend fun loadCardData(cardId: Int, forceRefresh: Boolean): Card? = suspendCoroutine { continuation ->
        whenOnline(
            {
                GlobalScope.launch {
                    continuation.resume(fetchCardData(cardId, forceRefresh))
                }
            },
            { continuation.resume(null) },
            { continuation.resume(null) }
        )
    }

    fun purgeCards() {
        GlobalScope.launch {
            // Clears under cardLock so the clear cannot interleave with other code holding the
            // same lock.
            cardLock.withLock { cardPool.value?.clear() }
        }
    }

    fun refreshStreamsIfNeeded() {
        GlobalScope.launch {
            getInstances().filter {
                it.type == StreamType.CardsStreamType || it.type == StreamType.TasksStreamType
            }.forEach { it.refresh() }
        }
    }

    fun removeCard(cardId: Int, showUndo: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            val card = getCard(cardId)
            // Guards against starting a second removal of the card already being removed, so its
            // snackbar and deletion are not repeated.
            if (card === selectedCard.value) return@launch
            selectedCard.value = card
            selectedCard.value?.let { removed ->
                if (showUndo) {
                    // Listeners hide the card straight away while the snackbar decides whether it
                    // is really deleted.
                    removeListeners.values.forEach { it(removed.id, 0) }
                    // The card is only deleted once the snackbar goes away without an undo
                    MessageQueue.showSnackbar(R.string.snack_successfully_dismissed, 3000, {
                        deleteCard(removed)
                        // Clears the selection only if it still points at this card; a later
                        // removal may have replaced it.
                        if (selectedCard.value === removed) {
                            selectedCard.value = null
                        }
                        dismissCard(cardId)
                    }, R.string.snack_undo_dismissal, {
                        if (selectedCard.value === removed) {
                            selectedCard.value = null
                        }
                    })
                } else {
                    deleteCard(selectedCard.value)
                    // postValue, not a direct set, so the null is queued after the delete.
                    selectedCard.postValue(null)
                }
                (PrilavikOne.getInstance().getSystemService("notification") as NotificationManager).cancel(removed.id)
            }
        }
    }

}
