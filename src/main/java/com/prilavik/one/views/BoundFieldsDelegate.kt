/*
 * Gathers views and callbacks registered while a screen is built. When given a new app definition,
 * it refreshes them inside the implementer's coroutine scope. A view or callback is refreshed only
 * if it was added before refillBoundViews runs.
 */
package com.prilavik.one.views

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.prilavik.one.cards.view.ui.ActionButtonsView
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.AppScreen
import com.prilavik.one.pager.TabPagerAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Interface for screens that have bound fields requiring refresh.
 */
interface BoundFieldsDelegate : CoroutineScope {
    val boundViews: MutableList<View>
    val refillCallbacks: MutableList<() -> Unit>
    val headerState: AppScreen

    fun addBoundView(view: View) {
        boundViews.add(view)
    }

    fun addRefillCallback(callback: () -> Unit) {
        refillCallbacks.add(callback)
    }

    /**
     * Does its work in a launched coroutine and returns that Job at once. Views are visited in
     * registration order, and the callbacks run only after every view has been handled.
     */
    fun refillBoundViews(cloudApplication: AppDefinition): Job = launch {
        val viewModel = cloudApplication.viewModel
        // Views of other types are skipped. Each ViewPager added here must carry a
        // TabPagerAdapter, because its adapter is cast without a check.
        boundViews.forEach { view ->
            when (view) {
                is OneControlView<*> -> view.viewModel = viewModel
                is ViewPager -> {
                    (view.adapter as TabPagerAdapter).refreshTabs()
                }
                is ActionButtonsView -> {
                    view.updateButtons()
                }
                is ScreenHeader -> {
                    view.setTitleFromCloudApplication(cloudApplication, headerState.headerTitle)
                }
            }
        }
        refillCallbacks.forEach { it() }
    }
}
