/*
 * Shows the hub's cards from MainViewModel in the card stream and swaps in a no-cards message when
 * the adapter is empty. The base class creates the adapter in onActivityCreated before the
 * LiveData observers here are attached, so submitCards always has an adapter to fill.
 * Pull-to-refresh asks the view model to reload the hub.
 */
package com.prilavik.one.main.view.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.prilavik.one.R
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.data.Card
import com.prilavik.one.utils.showToast
import kotlinx.android.synthetic.main.fragment_hub.no_items_view

class HubFragment : BaseCardStreamFragment() {

    private val listViewId = R.id.HubListView
    private var defaultSwipeId = R.id.HubSwipeLayout
    private val layoutId = R.layout.fragment_hub
    private val swipeLayoutId = R.id.HubSwipeLayout

    /**
     * Text and icon are reapplied on every access, so every reader of this property gets the view
     * in its hub form.
     */
    private val noCardsView: TextView
        get() = no_items_view.apply {
            setText(R.string.hub_no_cards)
            setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_no_cards, 0, 0)
        }

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun getSwipeLayoutId(): Int {
        return swipeLayoutId
    }

    override fun getListViewId(): Int {
        return listViewId
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        setHasOptionsMenu(true)
        mainViewModel.hubCards.observe(this, object : Observer<List<Card>> {
            override fun onChanged(hubCards: List<Card>?) {
                // A null list is submitted as empty.
                adapter.submitCards(hubCards ?: emptyList())
            }
        })

        mainViewModel.hubLoading.observe(this, object : Observer<Boolean> {
            override fun onChanged(isLoading: Boolean?) {
                setRefreshing(isLoading ?: false)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        //If there is no internet connection show toast to inform user
        if (!(activity as MainActivity).isRefreshAllowed()
            && TenantSettings.offlineEnabled.value != true
        ) {
            activity?.showToast(R.string.internet_connect_bad)
        }
    }

    override fun updateEmptyState() {
        // Exactly one of the message and the list is visible at a time.
        if (adapter.itemCount > 0) {
            noCardsView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        } else {
            noCardsView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }

    }

    override fun onRefresh() {
        mainViewModel.refreshHub()
    }
}
