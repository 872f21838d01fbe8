package com.prilavik.one.main.dataaccess

internal class RefreshDoneLambda(
    private val tasks: CardRepository.TasksInstance
) {
    suspend operator fun invoke() {
        // Marks the tasks stream as finished loading so observers can stop showing progress.
        tasks.stateData.value = CardRepository.LoadState.DONE
    }
}
