package com.prilavik.one.main.dataaccess

import kotlin.coroutines.Continuation
import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class GetCardDefinitionLambda(
    private val continuation: Continuation<CardDefinition?>,
    private val name: String,
    private val refresh: Boolean
) : () -> Unit {
    override operator fun invoke() {
        // Runs on the main thread, and the continuation is resumed exactly once when the lookup
        // returns.
        GlobalScope.launch(Dispatchers.Main) {
            val result = CardRepository.getCardDefinition(name, refresh)
            continuation.resumeWith(Result.success(result))
        }
    }
}
