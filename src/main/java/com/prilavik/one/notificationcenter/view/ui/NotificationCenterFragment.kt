/*
 * Shows the notification center messages in a refreshable list, fed by a view model shared across
 * the host activity. The adapter is built in onCreateView, and onActivityCreated then fetches and
 * observes the view model, so the adapter already exists when data arrives. Each emission stops
 * the refresh spinner, marks messages read if the page is visible, and passes the messages to the
 * adapter. Pull-to-refresh starts a non-reset load, and tapping a message opens either its chat
 * channel or its card.
 */
package com.prilavik.one.notificationcenter.view.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.main.view.ui.BaseStreamFragment
import com.prilavik.one.notificationcenter.dataaccess.NotificationCenterState
import com.prilavik.one.notificationcenter.NotificationCenterMessage
import com.prilavik.one.notificationcenter.ui.NotificationCenterAdapter
import com.prilavik.one.notificationcenter.ui.ItemSelectionHandlers.NotificationCenterListener
import com.prilavik.one.notificationcenter.viewmodels.NotificationCenterViewModel
import com.prilavik.one.utils.AppLog
import kotlinx.coroutines.launch

class NotificationCenterFragment : BaseStreamFragment() {

    /**
     * Holds the latest value from setUserVisibleHint; the observer reads it to decide whether
     * newly arrived data is marked as read.
     */
    private var userVisible = false
    private lateinit var viewModel: NotificationCenterViewModel
    /**
     * Assigned in onCreateView after the base view is inflated; createAdapter and updateEmptyState
     * read it.
     */
    lateinit var adapter: NotificationCenterAdapter

    override fun getLayoutId(): Int = R.layout.fragment_notification_center
    override fun getSwipeLayoutId(): Int = R.id.notification_swipe
    override fun getListViewId(): Int = R.id.notification_list

    /**
     * Looked up on each read, so it needs the fragment view to exist; reading it before onCreateView or after the
     * view is destroyed throws on view!!.
     */
    private val noNotificationsView: TextView
        get() = view!!.findViewById<TextView>(R.id.no_items_view).apply {
            setText(R.string.notification_center_no_notifications)
            setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_no_notifications, 0, 0)
        }

    override fun createAdapter(): RecyclerView.Adapter<*> = adapter

    /**
     * Opens the chat channel or the card of a message selected in the notification center list
     */
    private val messageClickListener = object : NotificationCenterListener {
        override fun onMessageSelected(message: NotificationCenterMessage) {
            // Taps are ignored unless the fragment is at least STARTED, so no screen is launched
            // while it is stopped.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                (message.chatChannelId ?: 0L).let {
                    if (it > 0) {
                        AppLog.i("Message clicked for channel ${message.chatChannelId}", tag = "NotificationCenterFragment")
                        val intent = Intent(activity, ConversationActivity::class.java).putExtra("com.prilavik.one.EXTRA_CHANNEL_ID", message.chatChannelId)
                        activity?.startActivity(intent)
                    } else if ((message.cardId ?: 0) > 0) {
                        AppLog.i("Message clicked for card ${message.cardId}", tag = "NotificationCenterFragment")
                        val detailsIntent = Intent(activity, PushActivity::class.java).apply {
                            // The action joins the card id with a random number, so it differs on
                            // every tap.
                            action = "${message.cardId}${Math.random()}"
                            putExtra("com.prilavik.one.Card.EXTRA_CARD_DEFINITION_ID", 0)
                            putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", message.cardId)
                        }
                        activity?.startActivity(detailsIntent)
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The list is looked up by the same id that getListViewId returns.
        val recyclerView = view.findViewById<RecyclerView>(R.id.notification_list)
        adapter = NotificationCenterAdapter(this, recyclerView, messageClickListener)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so other fragments of that activity get the same instance; if
        // the fragment is detached it returns early and viewModel stays unassigned.
        viewModel = activity?.let {
            ViewModelProviders.of(it).get(NotificationCenterViewModel::class.java)
        } ?: return
        observeViewModel(viewModel)
        // The spinner stays on until the observer receives the first emission.
        swipeLayout.setRefreshing(true)
    }

    private fun observeViewModel(vm: NotificationCenterViewModel) {
        // Observed with the fragment itself as lifecycle owner, not its view lifecycle.
        vm.notifications.observe(this, Observer { response ->
            AppLog.i("NotificationCenterResponse SyncToken: ${response?.syncToken} Messages: ${response?.notificationCenterMessages?.size}", tag = "NotificationCenterFragment")
            swipeLayout.setRefreshing(false)
            // When hidden, marking as read is left to setUserVisibleHint once the page becomes
            // visible.
            if (userVisible) {
                NotificationCenterState.markAsRead()
            }
            // A null response hands the adapter a null list.
            adapter.updateMessages(response?.notificationCenterMessages)
        })
    }

    override fun updateEmptyState() {
        // With 0 items the empty-state text replaces the list.
        if (adapter.itemCount > 0) {
            noNotificationsView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        } else {
            noNotificationsView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Mark notifications as read when user can actually view the list
        userVisible = isVisibleToUser
        if (isVisibleToUser) {
            NotificationCenterState.markAsRead()
        }
    }

    override fun refresh() {
        // Scrolls to the top after waiting 200 ms on the list's handler.
        recyclerView.postDelayed({ recyclerView.scrollToPosition(0) }, 200L)
    }

    override fun onRefresh() {
        AppLog.i("Refresh notificationCenterMessages...", tag = "NotificationCenterFragment")
        swipeLayout.setRefreshing(true)
        // The Boolean result is dropped; the spinner is cleared only when the observer gets the
        // service's next response.
        viewModel.scope.launch {
            viewModel.loadNotifications(reset = false)
        }
    }

}
