/*
 * Shows one chat channel: a message list, a text input with send and attach buttons, and a header
 * with the channel's icon, title and member names. The channel id comes in through the arguments,
 * and onActivityCreated gets a ConversationViewModel scoped to the host activity. Observers then
 * push each LiveData update into the data binding and the ConversationAdapter. The send button's
 * state depends on two streams, the message text and whether a picture is attached, and both lead
 * into setSendEnabled, which also recolors the button. The job created in onCreateView backs
 * coroutineContext and is cancelled in onDestroyView.
 */
package com.prilavik.one.chat.view.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.chat.view.adapters.ConversationAdapter
import com.prilavik.one.chat.viewmodel.ConversationViewModel
import com.prilavik.one.image.request.CanRequestImages
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.databinding.AbstractConversationBinding
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.StringUtils
import kotlinx.android.synthetic.main.fragment_conversation.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

class ConversationFragment : Fragment(), View.OnClickListener, CanRequestImages {

    private lateinit var binding: AbstractConversationBinding
    /**
     * Holds the last state applied by setSendEnabled, so work is redone only when it changes;
     * applyButtonTint reads it to choose between gray and the primary color.
     */
    private var sendEnabled = false
    /**
     * Coroutines started with this fragment as their scope run on the main thread and are tied to
     * job; reading this before onCreateView throws, because job is lateinit.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    private lateinit var job: Job
    private lateinit var viewModel : ConversationViewModel

    companion object Factory {
        /**
         * Puts the id under the "channelId" key that onActivityCreated reads back.
         */
        fun newInstance(channelId: Long): ConversationFragment {
            val fragment = ConversationFragment()
            val bundle = Bundle()
            bundle.putLong("channelId", channelId)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Hands the chosen image, which may be null, to the view model; the remove-image menu item
     * makes the same call with null.
     */
    override fun onImageReady(bitmap: Bitmap?) {
        viewModel.setPictureAttachment(bitmap)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_conversation, container, false)
        // Each new view gets a new job, because onDestroyView cancels the previous one.
        job = Job()

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // When the fragment is detached, it returns before any setup is done.
        val activity = activity ?: return
        val arguments = arguments
        // With no arguments bundle the id is -1; a bundle that lacks the key gives getLong's
        // default of 0.
        val channelId = arguments?.getLong("channelId") ?: -1L
        // The view model is scoped to the activity, so the factory and its channelId are used only
        // when no instance exists yet for that activity.
        viewModel = ViewModelProviders.of(activity, ConversationViewModel.ConversationViewModelFactory(channelId)).get(ConversationViewModel::class.java)

        val adapter = ConversationAdapter(activity, viewModel.channelId)

        binding.setLifecycleOwner(activity)
        val recyclerView = binding.chatMessageList
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context).apply {
            // stackFromEnd keeps a short conversation pinned to the bottom, next to the input.
            stackFromEnd = true
        }
        // The loading state stays on until the first emission of messagesLiveData clears it.
        binding.setLoading(true)
        binding.setPrimaryClickListener(this)
        binding.setHeaderVisible(false)

        bindViewModel(viewModel, adapter)

        // Each emission of the tenant color retints both the send and the select-picture buttons.
        TenantSettings.primaryColor.observe(this, Observer { applyButtonTint(it) })

        binding.setBackClickListener { activity.finish() }
        // Swaps the settings screen into chat_fragment_container and adds the transaction to the
        // back stack, so pressing back returns to this conversation.
        binding.setMenuClickListener {
            activity.supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left,
                            R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)
                    .replace(R.id.chat_fragment_container, ChannelSettingsFragment())
                    .addToBackStack(null).commit()
        }
        binding.messageInput.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Runs on every change to the input text, including each typed or deleted
                // character.
                viewModel?.toggleNotifications()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}
        })
        // Starts disabled, which matches sendEnabled's initial false, so the first
        // setSendEnabled(true) both enables and tints the button.
        binding.sendMessage.isEnabled = false
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the fragment becomes visible again.
        viewModel.resetUnreadCount()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        job.cancel()
    }

    override fun onClick(v: View) {
        if (v == binding.sendMessage) {
            // isEmpty() != false is true for both null and empty text. So empty text with no
            // picture shows the warning and sends nothing, while empty text with a picture
            // attached still sends.
            if (viewModel.messageText.value?.isEmpty() != false &&
                    viewModel.hasPicture.value != true) {
                Toast.makeText(activity, R.string.chat_empty_message_warning, Toast.LENGTH_SHORT).show()
                return
            }
            // The button is disabled only while sendMessage runs on this thread; it is
            // re-enabled right after, whatever sendMessage does.
            binding.sendMessage.isEnabled = false
            binding.sendMessage.isClickable = false
            viewModel.sendMessage()
            binding.sendMessage.isEnabled = true
            binding.sendMessage.isClickable = true

            // Makes the bound views refresh now instead of on the next frame.
            binding.executePendingBindings()

        } else {
            AppLog.d("View not recognized", category = "ConversationFragment")
        }
    }

    private fun setSendEnabled(enabled: Boolean) {
        // Repeated calls with the same value do nothing, so observers can call this freely.
        if (sendEnabled != enabled) {
            sendEnabled = enabled
            binding.sendMessage.isEnabled = enabled
            applyButtonTint(TenantSettings.primaryColor.value)
        }
    }

    private fun applyButtonTint(color: Int?) {
        val activity = activity ?: return
        // The background is gray when no color is known yet or sending is off; the icon itself is
        // always white.
        if (color == null || !sendEnabled) {
            send_message.background.setColorFilter(ContextCompat.getColor(activity, R.color.gray_text), PorterDuff.Mode.SRC_ATOP)
        } else {
            send_message.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
        send_message.setColorFilter(Color.WHITE)

        // Until a color arrives, the select-picture button keeps its default look.
        if (color == null) return

        select_picture.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        select_picture.setColorFilter(Color.WHITE)
    }

    private fun bindViewModel(viewModel: ConversationViewModel, adapter: ConversationAdapter) {
        binding.setViewModel(viewModel)

        // Lets the view model close the host activity, for example after leaving the channel.
        viewModel.leaveCallback = { activity?.finish() }

        viewModel.messagesLiveData.observe(this, Observer { messages ->
            binding.setLoading(false)
            if (messages != null) {
                adapter.submitMessages(messages)
                // Jumps to the newest message; with an empty list it targets position 0.
                binding.chatMessageList.scrollToPosition(if (adapter.itemCount > 0) adapter.itemCount - 1 else 0)
            }
        })

        viewModel.channel.observe(this, Observer { channel ->
            if (channel == null) return@Observer

            // With a creator set, the adapter gets a "started by" line with the creator's name and
            // the lastActivityDate; otherwise that line is removed.
            channel.createdBy?.let {
                adapter.setCreatedBy(
                        String.format(getString(R.string.chat_conversation_started_by_title), it.name),
                        channel.lastActivityDate)
            } ?: run {
                adapter.removeCreatedBy()
            }

            when {
                // The icon is chosen in this order: an image URL, with an initials bitmap as the
                // drawable passed along while loading; then channelType 2; then more than two
                // members; otherwise initials only. A channel with no URL, type 1 and 3 members
                // gets the group background.
                channel.imageUrl?.isNotEmpty() == true -> {
                    val icon = BitmapDrawable(
                            PrilavikOne.instance.resources,
                            ImageUtils.createPlaceholderBitmap(channel.title.initials()))
                    loadConversationIcon(channel.imageUrl, icon)
                }
                channel.channelType == 2 -> {
                    setChatIconResource(R.drawable.ic_chat_managed_background)
                }
                channel.memberCount > 2 -> {
                    setChatIconResource(R.drawable.ic_chat_group_background)
                }
                else -> {
                    setChatIconBitmap(ImageUtils.createPlaceholderBitmap(channel.title.initials()))
                }


            }

            binding.setTitle(channel.title)

        })

        viewModel.channelDetails.observe(this, Observer {
            if (it == null) return@Observer
            // Set chat subtitle from member names
            binding.setSubtitle(it.members.joinToString(", ") { member ->
                member.name
            })
            // Hands the adapter the read marker of the other members so it can update the
            // messages.
            adapter.markConsumed(it.lastReadByOthers)
        })

        viewModel.memberNames.observe(this, Observer { names ->
            binding.setHeaderVisible(!names.isNullOrEmpty())
            // Shows at most two names plus a count of the rest: ["A","B","C","D"] gives "A, B +2",
            // and ["A","B"] gives "A, B". A null or empty list hides the header.
            val headerTitle = when {
                names.isNullOrEmpty() -> ""
                names.size > 2 ->
                    "${names.take(2).joinToString()} +${names.size - 2}"
                else -> names.joinToString()

            }
            binding.setHeaderTitle(headerTitle)
            binding.executePendingBindings()
        })

        viewModel.attachmentsEnabled.observe(this, Observer { attachmentsEnabled ->
            binding.setAttachClickListener {
                activity?.let { activity -> requestImage(activity) }
            }
            // The attach control is shown only when attachments are enabled; null counts as false.
            binding.setAttachVisible(attachmentsEnabled == true)
        })

        viewModel.previewPictureAttachment.observe(this, Observer { bitmap ->
            binding.setAvatarDrawable(bitmap?.let { BitmapDrawable(resources, it) })
            binding.executePendingBindings()
        })

        viewModel.messageText.observe(this, Observer {
            // Sending is enabled when there is text or an attached picture.
            setSendEnabled(!it.isNullOrEmpty() || viewModel.hasPicture.value == true)
        })

        viewModel.errorMessage.observe(this, Observer { errorMessage ->
            errorMessage?.let { MessageQueue.showToast(it) }
        })

        viewModel.hasPicture.observe(this, Observer {
            // While a picture is attached, tapping the preview opens a one-item menu whose choice
            // clears the attachment; with no picture the listener is removed.
            binding.setPreviewClickListener(if (it == true) View.OnClickListener { view ->
                activity?.let { activity ->
                    val menu = PopupMenu(activity, view)
                    menu.menu.add(R.string.chat_remove_image).setOnMenuItemClickListener {
                        viewModel.setPictureAttachment(null)
                        true
                    }
                    menu.show()
                }
            } else null)
            binding.setPreviewVisible(it == true)
            binding.executePendingBindings()
            // Uses the same rule as the messageText observer, so a change on either stream updates
            // the button.
            setSendEnabled(it == true || !viewModel.messageText.value.isNullOrEmpty())
        })
    }

    // First letters of the first two words
    private fun String?.initials(): String {
        // Only the first two whitespace-separated words count: "Team alpha beta" gives "Ta".
        if (this == null) return ""
        if (this.isEmpty()) return this

        val b = StringBuilder()
        this.split("\\s+".toRegex()).withIndex().takeWhile { it.index < 2 }.forEach {
            if (StringUtils.hasText(it.value)) b.append(it.value[0])
        }
        return b.toString()
    }

    /**
     * name is the image URL, and drawable is passed to PicassoManager together with it.
     */
    private fun loadConversationIcon(name: String, drawable: BitmapDrawable) {
        val actionIcon = binding.actionBar.chatConversationIcon
        PicassoManager.loadIntoView(actionIcon,
                name,
                true,
                drawable
        )
    }

    private fun setChatIconResource(resId: Int) {
        binding.actionBar.chatConversationIcon.setImageResource(resId)
    }

    private fun setChatIconBitmap(bm: Bitmap?) {
        binding.actionBar.chatConversationIcon.setImageBitmap(bm)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that handleActivityResult does not claim go on to the default handling.
        if (!handleActivityResult(activity, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
