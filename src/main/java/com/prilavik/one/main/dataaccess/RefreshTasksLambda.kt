package com.prilavik.one.main.dataaccess

internal class RefreshTasksLambda(
    private val list: MutableList<Int>,
    private val tasks: CardRepository.TasksInstance
) {
    suspend operator fun invoke() {
        // Replaces the tracked id list with this exact list, so observers see the caller's list
        // rather than a copy.
        tasks.cardIds.value = list
    }
}
