/*
 * Shows task cards from the shared mainViewModel, using the list, adapter and swipe layout
 * inherited from the card stream base class. Once the activity exists, it observes the task card
 * list and the loading flag. A swipe asks the view model to refresh, and the results come back
 * through those observers. updateEmptyState switches between the list and the no-tasks view based
 * on the adapter's item count.
 */
package com.prilavik.one.main.view.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.prilavik.one.R

class TasksFragment : BaseCardStreamFragment() {

    /**
     * Looked up on each read, so the fragment's view must exist; requireView throws if called
     * earlier.
     */
    private val noTasksView: TextView
        get() = requireView().findViewById<TextView>(R.id.no_items_view).also {
            it.setText(R.string.tasks_no_cards)
            it.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_no_tasks, 0, 0)
        }

    override fun getLayoutId() = R.layout.fragment_tasks

    override fun getSwipeLayoutId() = R.id.tasks_swipe_layout

    override fun getListViewId(): Int = R.id.TaskListView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mainViewModel.taskCards.observe(this, Observer {
            // A null card list is submitted as empty.
            adapter.submitCards(it ?: listOf())
        })

        mainViewModel.taskLoading.observe(this, Observer {
            // A null loading value counts as not loading.
            setRefreshing(it == true)
        })
    }

    override fun updateEmptyState() {
        if (adapter.itemCount > 0) {
            noTasksView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        } else {
            noTasksView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }
    }

    override fun onRefresh() {
        mainViewModel.refreshTasks()
    }
}
