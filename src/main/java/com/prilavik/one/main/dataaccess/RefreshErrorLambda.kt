package com.prilavik.one.main.dataaccess

internal class RefreshErrorLambda(
    private val tasks: CardRepository.TasksInstance
) {
    suspend operator fun invoke() {
        // Marks the tasks stream as failed; the id list is left untouched.
        tasks.stateData.value = CardRepository.LoadState.ERROR
    }
}
