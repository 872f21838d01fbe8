/*
 * Shows the settings screen for the current chat channel and routes taps to its actions: going
 * back, opening the member manager, leaving, muting and reporting abuse. It gets
 * ConversationViewModel and CreateConversationViewModel from the host activity, so its observers
 * react to data that other screens of that activity load. Member data comes from membersLiveData
 * and is filtered to current members. It is then pushed into CreateConversationViewModel and
 * returns through that model's actors LiveData to the list adapter. onCreateView inflates the
 * binding, and onActivityCreated then registers observers that write into it.
 */
package com.prilavik.one.chat.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.chat.dataaccess.ChatState
import com.prilavik.one.chat.dataaccess.PrilavikChatService
import com.prilavik.one.chat.model.SelectedChatActor
import com.prilavik.one.chat.view.adapters.ActorSelectedCallback
import com.prilavik.one.chat.view.adapters.ConversationActorAdapter
import com.prilavik.one.chat.viewmodel.ConversationViewModel
import com.prilavik.one.chat.viewmodel.CreateConversationViewModel
import com.prilavik.one.databinding.SwitchSettingsBinding
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.utils.AppLog
import kotlinx.coroutines.launch

/**
 * Fragment to manage chat channel settings such as muting and participants
 */
class ChannelSettingsFragment : Fragment(), View.OnClickListener {
    private lateinit var binding: SwitchSettingsBinding
    private lateinit var conversationViewModel: ConversationViewModel
    private lateinit var createConversationViewModel: CreateConversationViewModel
    /**
     * The adapter is lazy, so it is built on first use in onCreateView. By then
     * actorSelectedCallback, which is declared after this property, has been initialized.
     */
    private val chatActorAdaptor: ConversationActorAdapter by lazy {
        ConversationActorAdapter(actorSelectedCallback)
    }

    /**
     * Picking an actor refreshes channels for that actor's id. The activity finishes only when the
     * refresh returns a non-null channel id; on null the screen stays open.
     */
    private val actorSelectedCallback = object : ActorSelectedCallback {
        override fun onActorSelected(actor: SelectedChatActor) {
            val actorId = actor.actor.id

            conversationViewModel.scope.launch {
                val channelId = PrilavikChatService.refreshChannelsSuspend(actorId)

                AppLog.info(
                    "Actor: $actorId ChannelId: $channelId",
                    tag = "ChannelSettingsFragment"
                )

                channelId?.let { activity?.finish() }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_channel_settings,
            container,
            false
        )
        // The adapter is attached here but has no rows until the actors observer set up in
        // onActivityCreated delivers a list.
        binding.channelSettingsMembers.adapter = chatActorAdaptor
        // The layout's click handlers call onClick through this variable.
        binding.clickListener = this
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a host activity, no view models are fetched and no observers are registered.
        val activity = activity ?: return
        // Both view models are scoped to the activity, so this fragment shares the same instances
        // with the activity's other fragments.
        conversationViewModel = ViewModelProviders.of(activity)
            .get(ConversationViewModel::class.java)
        createConversationViewModel = ViewModelProviders.of(activity)
            .get(CreateConversationViewModel::class.java)
        
        // Drops actors left from an earlier selection, so the list stays empty until members
        // arrive.
        createConversationViewModel.clearActors()

        // Observers are bound to the fragment's lifecycle, not the view's lifecycle. A null
        // channel is ignored and leaves the last display in place.
        conversationViewModel.channel.observe(this, Observer {
            it ?: return@Observer
            // The mute state is the inverse of notify; the icon, the title and the toggle below
            // all follow it.
            val isMuted = !it.notify
            binding.subtitle = it.title
            binding.arrow.setImageDrawable(
                ImageUtils.loadDrawable(
                    activity,
                    if (isMuted)
                        R.drawable.ic_chat_muted
                    else
                        R.drawable.ic_chat_unmuted
                )
            )
            binding.channelSettingsMuteTitle.text = getString(
                if (isMuted)
                    R.string.chat_unmute_conversation
                else
                    R.string.chat_mute_conversation
            )
            binding.channelSettingsMuteToggle.isChecked = isMuted


        })

        conversationViewModel.membersLiveData.observe(this, Observer {
            // A null list becomes empty. For example, three members with two marked isMember give
            // two SelectedChatActor entries, and the text shows 2.
            val selectedActors = it?.filter {
                it.isMember
            }?.map {
                SelectedChatActor(it, true, false)
            }.orEmpty()

            binding.channelSettingsNumParticipantsText.text = activity.getString(
                R.string.chat_conversation_number_participants,
                selectedActors.size
            )
            // Clearing before adding replaces the selection rather than appending to it, so
            // repeated member updates don't pile up duplicates.
            createConversationViewModel.clearActors()
            createConversationViewModel.addActors(selectedActors)
        })

        createConversationViewModel.actors.observe(this, Observer {
            chatActorAdaptor.updateActors(it)
        })

        conversationViewModel.typingState.observe(this, Observer {
            // checked is true for a non-empty typingState value and false for a null or empty one.
            binding.checked = !it.isNullOrEmpty()
        })

        ChatState.enabled.observe(this, Observer {
            // The settings are enabled only when chat is enabled and the current channel's type is
            // not 2. This check reruns when ChatState.enabled changes, but not when the channel
            // changes.
            binding.isEnabled = conversationViewModel.channel.value?.channelType != 2 && it == true
        })

        // Sets the starting state directly, because these observers deliver only once the fragment
        // is started.
        binding.isEnabled = conversationViewModel.channel.value?.channelType != 2 && ChatState.enabled.value == true
        binding.checked = false
    }

    override fun onClick(view: View) {
        val activity = activity ?: return
        // Each branch matches the tapped view against a specific view in the binding.
        when (view) {
            binding.header.backButton -> {
                activity.supportFragmentManager.popBackStack()
            }
            // Replaces the chat container with ManageConversationMembers and adds the transaction
            // to the back stack, so back returns to this screen.
            binding.container -> {
                activity.supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.activity_slide_in_from_right,
                        R.anim.activity_slide_out_to_left,
                        R.anim.activity_slide_in_from_left,
                        R.anim.activity_slide_out_to_right
                    )
                    .replace(
                        R.id.chat_fragment_container,
                        ManageConversationMembers()
                    )
                    .addToBackStack(null)
                    .commit()
            }
            binding.description -> {
                // Asks for confirmation first. A successful leave finishes the activity, and a
                // failed one shows a short toast.
                MessageQueue.showDialogRes(
                    text = R.string.chat_leave_conversation_confirmation,
                    positiveText = R.string.yes_text, positiveAction = {
                        conversationViewModel.scope.launch {
                            if (conversationViewModel.leaveConversation()) {
                                activity.finish()
                            } else {
                                Toast.makeText(
                                    activity,
                                    R.string.chat_leave_conversation_error,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }, negativeText = R.string.no_text
                )
            }
            binding.channelSettingsMuteToggle -> {
                conversationViewModel.toggleMute()
            }
            binding.hint -> {
                // The confirmation text is filled with ChatState.message's current value. Only a
                // failed report gives feedback, as a toast.
                MessageQueue.showDialog(text = getString(
                    R.string.chat_report_abuse_confirmation,
                    ChatState.message.value
                ),
                    positiveText = getString(R.string.yes_text),
                    positiveAction = {
                        conversationViewModel.scope.launch {
                            if (!conversationViewModel.reportAbuse()) {
                                Toast.makeText(
                                    activity,
                                    R.string.chat_report_abuse_error,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }, negativeText = getString(R.string.no_text))
            }
        }
    }
}
