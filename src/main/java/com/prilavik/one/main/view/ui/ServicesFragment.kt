/*
 * Shows service categories in a swipe-to-refresh list backed by a CategoryAdapter. It loads them
 * from the categories endpoint through HttpHelper, with ServicesRequestHandler as the cache.
 * onCreateView builds the adapter before calling the base class, then starts the first load. Each
 * load runs in a main-thread coroutine scope whose SupervisorJob is cancelled in onDestroy. Every
 * result branch stops the spinner and calls updateEmptyState2, which picks the offline message,
 * the empty message or the list. setSwipeEnabled also passes its flag to the adapter as the
 * connected state.
 */
package com.prilavik.one.main.view.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.http.ArrayResult
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.VoidResult
import com.prilavik.one.main.appcatalog.AppCategory
import com.prilavik.one.main.view.cardlist.CategoryAdapter
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SystemUtils
import com.prilavik.one.utils.SystemsDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Fragment listing the service categories.
 */
class ServicesFragment : BaseStreamFragment() {
    
    /**
     * createAdapter returns this field, so it must be assigned before anything calls
     * createAdapter; onCreateView sets it before delegating to the base class.
     */
    lateinit var adapter: CategoryAdapter

    private lateinit var noAppsView: TextView
    private lateinit var noAppsContainer: View

    /**
     * A SupervisorJob keeps one failed load from cancelling the whole scope, so later refreshes
     * can still launch.
     */
    private val job = SupervisorJob()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + job)

    override fun getLayoutId() = R.layout.fragment_services
    override fun getSwipeLayoutId() = R.id.services_swipe
    private val listId = R.id.services_list

    private val requestHandler = ServicesRequestHandler()

    override fun createAdapter(): RecyclerView.Adapter<*> {
        return adapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The adapter needs the activity, so creating the view while detached throws.
        val a = activity ?: throw IllegalStateException("Tried to create ServiceFragment in a detached state.")

        adapter = CategoryAdapter(a)

        val v = super.onCreateView(inflater, container, savedInstanceState)
        
        noAppsContainer = v.findViewById(R.id.no_items_container)
        noAppsContainer.setBackgroundColor(Color.BLACK)
        // The black background starts fully transparent; updateEmptyState2 raises its alpha to 100
        // of 255 to dim the screen when offline.
        noAppsContainer.background?.alpha = 0

        noAppsView = noAppsContainer.findViewById(R.id.no_items_view)
        noAppsView.setText(R.string.apps_no_cards)
        noAppsView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_no_apps, 0, 0)

        loadApps()
        return v
    }

    override fun setSwipeEnabled(isEnabled: Boolean) {
        super.setSwipeEnabled(isEnabled)
        if (isEnabled) {
            hideEmptyState()
        } else {
            // Disabling only redraws the empty state without reloading, while enabling clears the
            // empty view and reloads through hideEmptyState.
            updateEmptyState2()
        }

        adapter.setConnected(isEnabled)
    }

    override fun getListViewId(): Int {
        return listId
    }

    override fun refresh() {
        // Scrolls back to the top after 200 ms rather than reloading; onRefresh is what triggers a
        // load.
        recyclerView.postDelayed({
            recyclerView.scrollToPosition(0)
        }, 200)
    }

    /**
     * Left empty because updateEmptyState2 handles this, including the offline case.
     */
    override fun updateEmptyState() {

    }

    override fun onRefresh() {
        loadApps()
    }

    private fun loadApps() {
        scope.launch {

            // The flag is set only when it is not already on, so a refresh started by a swipe is
            // left as is.
            if (!swipeLayout.isRefreshing) {
                swipeLayout.isRefreshing = true
            }

            val url = "app/categories?deviceType=1&language=${SystemUtils.languageTag}"
            // requestHandler lets HttpHelper read and store responses by url through
            // ApplicationDataDao.
            val result = HttpHelper.get(url, cache = requestHandler)

            when (result) {
                is ArrayResult -> {
                    AppLog.info("Navigation data received.")

                    val length = result.data.length()

                    val categories = mutableListOf<AppCategory?>()
                    for (i in 0 until length) {
                        val json = result.data.getJSONObject(i)
                        val category = AppCategory.parse(json)

                        categories.add(category)
                    }

                    // Entries that parse to null are dropped, so three items with one parsed as
                    // null leave two categories.
                    adapter.setCategories(categories.filterNotNull())
                    SystemsDelegate.loadSystems(true)

                    super.setRefreshing(false)
                    updateEmptyState2()
                }

                is VoidResult -> {

                    super.setRefreshing(false)

                    // A VoidResult is treated as a timeout, and the yes action starts loadApps
                    // again.
                    MessageQueue.showDialog(
                        "Request timed out",
                        "Loading services timed out. Do you want to retry?",
                        getString(R.string.yes_text),
                        { loadApps() },
                        getString(R.string.no_text),
                        null,
                        null,
                        null,
                        {})

                    updateEmptyState2()
                }

                else -> {
                    super.setRefreshing(false)
                    // Any other result only gets logged, and the list keeps its previous
                    // categories.
                    AppLog.error("There was an error parsing the apps.\nResult was $result")
                    updateEmptyState2()
                }
            }
        }
    }

    private fun updateEmptyState2() {
        // Nothing happens once the fragment has no activity. An activity that is not a
        // MainActivity makes the cast throw.
        val a = activity as MainActivity?

        if (a != null) {
            // Offline disables swipe, shows the offline icon and text and dims the container.
            // Online re-enables swipe and shows the empty message only when the adapter has no
            // items.
            if (!a.isConnected) {
                noAppsView.visibility = View.VISIBLE
                swipeLayout.isEnabled = false
                noAppsView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_no_apps_offline, 0, 0)
                noAppsView.setTextColor(Color.WHITE)
                noAppsView.text = requireContext().getString(R.string.apps_no_cards_offline)
                noAppsContainer.background?.alpha = 100
            } else {
                noAppsView.visibility = if (this.adapter.itemCount > 0) View.GONE else View.VISIBLE
                swipeLayout.isEnabled = true
                noAppsView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_no_apps, 0, 0)
                noAppsView.setTextColor(ContextCompat.getColor(a, R.color.stream_text_color))
                noAppsView.text = requireContext().getString(R.string.apps_no_cards)
                noAppsContainer.background?.alpha = 0
            }
        }
    }

    private fun hideEmptyState() {
        noAppsView.visibility = View.GONE
        // After hiding, the reload brings the empty view back through updateEmptyState2 if the
        // list is still empty.
        loadApps()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any running load, so its callbacks no longer touch the views.
        job.cancel()
    }
}
