/*
 * Keeps one micro-app's loaded definition and a stack of screen names for navigation. Loading
 * starts during construction; microApp and loadStatus both map the single repository LiveData, so
 * reload updates both. Coroutines run on a main-dispatcher scope tied to job, which onCleared
 * cancels.
 */
package com.prilavik.one.microapp.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.AppScreen
import com.prilavik.one.microapp.repository.MicroAppRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import java.util.Stack

class MicroAppViewModel(val appId: String, val alias: String?, val definitionId: Int) : ViewModel() {
    class MicroAppViewModelFactory(private val appId: String, private val alias: String?, private val definitionId: Int) :
        ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a MicroAppViewModel, hence the unchecked cast.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return MicroAppViewModel(appId, alias, definitionId) as T
        }
    }

    private val job = Job()
    val scope = CoroutineScope(Dispatchers.Main + job)
    private val repository: MicroAppRepository = MicroAppRepository(scope)
    /**
     * Property initializers run in order, so scope and repository must be declared above this
     * call.
     */
    private val microAppResult = repository.loadMicroApp(appId = appId, definitionId = definitionId)
    val microApp: LiveData<AppDefinition?> = Transformations.map(microAppResult) { it.second }
    val loadStatus: LiveData<MicroAppRepository.LoadStatus> = Transformations.map(microAppResult) { it.first }
    private val screenStack = Stack<String>()
    val messages = MutableLiveData<AppScreen>()

    fun pushScreen(screenName: String) {
        screenStack.push(screenName)
    }

    fun clearScreens() {
        screenStack.clear()
    }

    fun canGoBack(): Boolean {
        // Going back needs the current screen and at least one screen beneath it.
        return screenStack.size > 1
    }

    fun isStackEmpty(): Boolean {
        return screenStack.isEmpty()
    }

    // Returns true when the popped screen no longer occurs anywhere in the stack.
    fun popScreen(): Boolean {
        // Stack.pop throws on an empty stack. For example, with A, B, A stacked, popping A returns
        // false because another A remains below.
        val screen = screenStack.pop()
        return !screenStack.contains(screen)
    }

    fun getCurrentScreen(): String? {
        return if (isStackEmpty()) null else screenStack.peek()
    }

    fun reload() {
        // The returned LiveData is the same instance already mapped above, so the result is
        // ignored.
        repository.loadMicroApp(appId = appId, definitionId = definitionId)
    }

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }
}
