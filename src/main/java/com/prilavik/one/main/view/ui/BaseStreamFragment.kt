/*
 * Base for list screens inside MainActivity: it inflates the subclass layout, wires a
 * swipe-to-refresh control and attaches whatever adapter the subclass builds. onCreateView must
 * run before onActivityCreated, because setupRecyclerView installs the adapter into the recycler
 * view found there. Changes in the adapter's item count flow through StreamDataObserver back into
 * updateEmptyState, and pull-to-refresh flows into onRefresh; subclasses supply both. The view
 * models are taken from the activity, so they are shared with anything else that uses that
 * activity's provider.
 */
package com.prilavik.one.main.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.prilavik.one.R
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.common.viewmodels.PrilavikViewModel
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.main.view.cardlist.MainPagerAdapter
import com.prilavik.one.main.viewmodels.MainViewModel
import com.prilavik.one.views.BottomSpacingDecoration
import java.lang.ref.WeakReference

abstract class BaseStreamFragment : Fragment(), MainPagerAdapter.Refreshable {

    protected lateinit var mainViewModel: MainViewModel
    protected lateinit var prilavikViewModel: PrilavikViewModel

    protected abstract fun createAdapter(): RecyclerView.Adapter<*>
    protected abstract fun getLayoutId(): Int
    protected abstract fun getSwipeLayoutId(): Int
    protected abstract fun getListViewId(): Int
    protected abstract fun updateEmptyState()
    protected abstract fun onRefresh()

    /**
     * Holds the fragment weakly so the adapter's observer list does not keep it alive; once the
     * fragment is collected, notifications do nothing.
     */
    private class StreamDataObserver(fragment: BaseStreamFragment) : RecyclerView.AdapterDataObserver() {
        private val fragmentRef = WeakReference(fragment)

        override fun onChanged() {
            super.onChanged()
            notifyFragment()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            notifyFragment()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            notifyFragment()
        }

        // Notify our fragment
        private fun notifyFragment() {
            val fragment = fragmentRef.get()
            fragment?.updateEmptyState()
        }
    }

    protected lateinit var recyclerView: RecyclerView

    lateinit var swipeLayout: SwipeRefreshLayout

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        val view = inflater.inflate(getLayoutId(), group, false)

        recyclerView = view.findViewById(getListViewId())
        val pixels = ImageUtils.getDimenPixels(R.dimen.stream_margins)
        recyclerView.addItemDecoration(BottomSpacingDecoration(pixels))

        swipeLayout = view.findViewById(getSwipeLayoutId())

        swipeLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                this@BaseStreamFragment.onRefresh()
            }
        })

        // A null activity throws here; a non-null activity that is not a MainActivity fails the
        // cast first.
        val activity = activity as MainActivity?
            ?: throw IllegalStateException("Tried to create view for MainActivity in a detached state.")

        mainViewModel = ViewModelProviders.of(activity).get(MainViewModel::class.java)
        prilavikViewModel = ViewModelProviders.of(activity).get(PrilavikViewModel::class.java)

        // Swiping starts enabled only if the activity allows refreshing; setSwipeEnabled can
        // change this later.
        swipeLayout.isEnabled = activity.isRefreshAllowed()

        // Each colour observer pairs its new value with the other's current one, so the scheme is
        // applied only once both colours are known, by whichever arrives second.
        TenantSettings.primaryColor.observe(this, object : Observer<Int?> {
            override fun onChanged(primary: Int?) {
                setSwipeColors(primary, TenantSettings.tintColor.value)
            }
        })

        TenantSettings.tintColor.observe(this, object : Observer<Int?> {
            override fun onChanged(tint: Int?) {
                setSwipeColors(TenantSettings.primaryColor.value, tint)
            }
        })

        return view
    }

    private fun setSwipeColors(primary: Int?, tint: Int?) {
        // Both must be non-null, because setColorSchemeColors takes plain ints.
        if (primary != null && tint != null) {
            swipeLayout.setColorSchemeColors(primary, tint)
        }
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        setupRecyclerView()
    }

    override fun setSwipeEnabled(visible: Boolean) {
        swipeLayout.isEnabled = visible
    }

    private fun setupRecyclerView() {

        val layoutManager = LinearLayoutManager(context)
        this.recyclerView.layoutManager = layoutManager

        // The observer is registered before the adapter is attached, so no later insert, remove or
        // full change goes unreported.
        val adapter = createAdapter()
        adapter.registerAdapterDataObserver(StreamDataObserver(this))

        this.recyclerView.adapter = adapter
    }

    /**
     * Drives the spinner directly; HubFragment uses it to mirror its loading state.
     */
    fun setRefreshing(value: Boolean) {
        swipeLayout.isRefreshing = value
    }
}
