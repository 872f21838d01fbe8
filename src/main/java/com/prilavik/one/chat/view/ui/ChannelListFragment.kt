/*
 * Shows the chat channels from the activity-scoped ConversationsViewModel, most recently active
 * first. `onCreateView` must run before `onActivityCreated`, which uses the binding to attach the
 * adapter and start the observers. The binding's loading and error flags switch between spinner,
 * list and empty state. Tapping a channel opens ConversationActivity; the retry button opens
 * CreateConversationActivity.
 */
package com.prilavik.one.chat.view.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.prilavik.one.R
import com.prilavik.one.chat.dataaccess.ChatState
import com.prilavik.one.chat.model.ChatChannel
import com.prilavik.one.chat.view.adapters.ChannelListAdapter
import com.prilavik.one.chat.view.adapters.ChannelSelectedCallback
import com.prilavik.one.chat.viewmodel.ConversationsViewModel
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.databinding.ProgressListBinding
import com.prilavik.one.main.view.cardlist.MainPagerAdapter.Refreshable
import com.prilavik.one.utils.AppLog

class ChannelListFragment : Fragment(), View.OnClickListener, Refreshable {
    private val channelSelectionHandler = object : ChannelSelectedCallback {
        override fun onChannelSelected(channel: ChatChannel) {
            // Taps that arrive while the fragment is below STARTED are dropped, so no activity is
            // launched from the background.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                val intent = Intent(activity, ConversationActivity::class.java)
                // ConversationActivity reads this key, falling back to -1 when it is absent.
                intent.putExtra("com.prilavik.one.EXTRA_CHANNEL_ID", channel.id)
                this@ChannelListFragment.activity?.startActivity(intent)
            }
        }
    }
    private lateinit var viewModel: ConversationsViewModel
    private lateinit var binding: ProgressListBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_channel_list, container, false)
        // The spinner shows until the first non-null channel list arrives.
        binding.loading = true
        binding.hasError = false

        activity?.let { activity ->
            VectorDrawableCompat.create(
                activity.resources,
                R.drawable.ic_prilavik_new_chat,
                activity.theme
            )?.let {
                binding.retryButton.setCompoundDrawablesWithIntrinsicBounds(it, null, null, null)
            }
        }

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val actualActivity = this.activity ?: return

        // Scoped to the activity, so other fragments of the same activity share this ViewModel
        // instance.
        viewModel = ViewModelProviders.of(actualActivity).get(ConversationsViewModel::class.java)
        binding.retryListener = this

        // The adapter is created on its first use just below, inside the lazy block.
        val channelAdapter by lazy { ChannelListAdapter(actualActivity, channelSelectionHandler) }

        binding.chatChannelList.adapter = channelAdapter

        observeChannels(viewModel, channelAdapter)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun refresh() {
        // Scrolls to the top 200 ms later, posted through the list view's UI-thread queue.
        binding.chatChannelList.postDelayed(
            { binding.chatChannelList.scrollToPosition(0) },
            200
        )
    }

    override fun onClick(view: View) {
        // Only the retry button is handled; it opens the new-conversation screen.
        if (view == binding.retryButton) {
            startActivity(Intent(context, CreateConversationActivity::class.java))
        }
    }

    private fun observeChannels(viewModel: ConversationsViewModel, channelAdapter: ChannelListAdapter) {
        viewModel.conversations.observe(
            this,
            Observer { chatChannels ->
                AppLog.checkTag("chatChannels ${chatChannels?.size}", tag = "ChannelListFragment")

                // A null emission is skipped, leaving the spinner on.
                chatChannels ?: return@Observer

                binding.loading = false
                // The empty state shows only for an empty list while chat is enabled. An empty
                // list with chat disabled shows neither the error nor the spinner.
                binding.hasError =
                    chatChannels.isEmpty() && ChatState.enabled.value == true

                // Sorted by `lastActivityDate`, newest first.
                channelAdapter.setChannels(chatChannels.sortedWith(compareByDescending { it.lastActivityDate }))
            }
        )

        TenantSettings.primaryColor.observe(
            this,
            Observer { channelAdapter.setSelectedChannelId(it) }
        )

        ChatState.enabled.observe(
            this,
            Observer {
                // Recomputed whenever chat is turned on or off. Here a conversations value that is
                // still null also counts as empty.
                binding.hasError =
                    viewModel.conversations.value.let { it.isNullOrEmpty() } == true && it == true
            }
        )
    }

}
