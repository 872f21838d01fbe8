/*
 * Supplies BaseStreamFragment with a CardDataStreamAdapter and passes swipe-enable and refresh
 * requests on to it. The adapter exists only after the base onActivityCreated has called
 * createAdapter, so every member here that uses it depends on that order.
 */
package com.prilavik.one.main.view.ui

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.cards.view.ui.SummaryCard
import com.prilavik.one.main.view.cardlist.CardDataStreamAdapter

abstract class BaseCardStreamFragment : BaseStreamFragment() {

    /**
     * Built in createAdapter for each created view, because construction needs the activity and
     * that view's recyclerView.
     */
    protected lateinit var adapter: CardDataStreamAdapter

    override fun createAdapter(): RecyclerView.Adapter<*> {
        // Card launches go through the fragment's startActivityForResult, so the result comes back
        // to this fragment rather than to the activity.
        val starter = object : SummaryCard.CardStarter() {
            override fun startActivityForCard(intent: Intent, requestCode: Int) {
                startActivityForResult(intent, requestCode)
            }
        }
        adapter = CardDataStreamAdapter(
            context as PrilavikActivity, recyclerView, starter, isShowAll
        )
        return adapter
    }

    /**
     * Read each time the adapter is built.
     */
    protected open val isShowAll = false

    override fun onActivityCreated(bundle: Bundle?) {
        // super builds the adapter, which updateEmptyState reads.
        super.onActivityCreated(bundle)
        updateEmptyState()
    }

    override fun setSwipeEnabled(visible: Boolean) {
        super.setSwipeEnabled(visible)
        adapter.onVisibilityChanged(visible)
    }

    override fun refresh() {
        adapter.scrollToTopDelayed()
    }
}
