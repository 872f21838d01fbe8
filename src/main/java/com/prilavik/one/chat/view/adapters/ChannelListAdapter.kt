/*
 * Lists chat channels. Each row shows a title that is bold or plain by unread state, the last
 * message with HTML tags removed, a footer colored by a shared highlight, and an icon chosen from
 * channel type, member count, title initials or a remote image. setChannels keeps the channels
 * list and notifies RecyclerView by a range insert, a full reset or a DiffUtil pass, and
 * onBindViewHolder reads each row from that list. setSelectedChannelId stores the color int that
 * binding applies to unread footers and to the menu tint, then re-binds the rows whose footer uses
 * it.
 */
package com.prilavik.one.chat.view.adapters

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.chat.model.ChatChannel
import com.prilavik.one.databinding.ChatChannelListItemBinding
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.StringUtils

/**
 * Adapter for showing a list of chat channels.
 *
 */
class ChannelListAdapter(
    private val context: Activity,
    private val selectedCallback: ChannelSelectedCallback?
) : RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder>() {

    /**
     * Backing list for every row. A diffed update replaces it; clearing and the first fill change
     * it in place.
     */
    private var channels: MutableList<ChatChannel> = mutableListOf()

    /** Highlight color for unread channel titles; if null, the muted text color is used. */
    private var selectedChannelId: Int? = null

    /**
     * Resolved once from the application when the adapter is built. It is used for every read
     * row's footer, and for unread footers when no highlight color is set.
     */
    private val mutedTextColor = ContextCompat.getColor(PrilavikOne.instance, R.color.prilavik_faded_text_color)

    /**
     * ViewHolder for chat channel item.
     */
    class ChannelViewHolder(private val binding: ChatChannelListItemBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Getter for binding.
         *
         * @return binding.
         */
        fun getItemBinding(): ChatChannelListItemBinding {
            return binding
        }

    }

    /**
     * Replaces the shown channels, dispatching a diff when the list was not empty.
     *
     * @param newChannels the new channels, or null to clear the list.
     */
    fun setChannels(newChannels: List<ChatChannel>?) {
        // Logs both sizes before the update, for example "null" and 12 when a shown list is being
        // cleared.
        AppLog.checkTag(
            message = "newChannels: ${newChannels?.size} channelList: ${channels.size}",
            tag = "ChannelListAdapter"
        )

        if (newChannels == null) {
            channels.clear()
            notifyDataSetChanged()
        } else {
            if (channels.isEmpty()) {
                channels.addAll(newChannels)
                notifyItemRangeInserted(0, newChannels.size)
            } else {
                // Rows match by channel id and count as unchanged only when the whole channel
                // equals the new one. calculateDiff reads the old channels list, so it must run
                // before the swap below.
                val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        return channels[oldItemPosition].id == newChannels[newItemPosition].id
                    }

                    override fun getOldListSize(): Int {
                        return channels.size
                    }

                    override fun getNewListSize(): Int {
                        return newChannels.size
                    }

                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        return newChannels[newItemPosition] == channels[oldItemPosition]
                    }

                })
                // The list is swapped before dispatch so the notify calls from the diff see the
                // new size and items when rows re-bind.
                channels = newChannels.toMutableList()
                diffResult.dispatchUpdatesTo(this)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        //create a new view
        val layoutInflater = LayoutInflater.from(parent.context)
        val binding: ChatChannelListItemBinding = DataBindingUtil.inflate(
            layoutInflater,
            R.layout.chat_channel_list_item,
            parent,
            false
        )
        // The callback is the same for every row, so it is set once here and stays with the holder
        // as it is recycled.
        binding.selectedCallback = selectedCallback

        return ChannelViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val binding = holder.getItemBinding()
        val channel = channels[position]

        binding.message = channel
        // isSelected is the inverse of the channel's notify flag.
        binding.isSelected = !channel.notify
        val lastMsg = channel.lastMessage
        // Example: a last message with blank text and an attachment sets isHighlighted. With no
        // last message at all, the attachment reads as null and isHighlighted stays false.
        binding.isHighlighted = lastMsg?.message.isNullOrBlank() && lastMsg?.attachment != null

        val isUnread = channel.isUnread
        // Unread rows take the stored color int only when one is set; read rows always get the
        // muted color.
        binding.footer.setTextColor(if (isUnread && selectedChannelId != null) selectedChannelId!! else mutedTextColor)
        selectedChannelId?.let { binding.menu.setColorFilter(it) }

        val title = binding.channelTitle
        title.typeface = if (isUnread) StringUtils.emphasisTypeface else StringUtils.defaultTypeface


        // The branches are tried in order. Channel type 2 gets the ic_chat_managed vector even
        // when it has many members. Otherwise more than two members gets ic_chat_group, and only
        // the remaining channels get drawn title initials.
        val drawable: Drawable? = when {
            channel.channelType == 2 -> {
                VectorDrawableCompat.create(context.resources, R.drawable.ic_chat_managed, context.theme)
            }
            channel.memberCount > 2 -> {
                VectorDrawableCompat.create(context.resources, R.drawable.ic_chat_group, context.theme)
            }
            else -> {
                // Initials built from the first two words of the title
                val channelTitle = channel.title
                val initials = if (channelTitle.isNullOrEmpty()) {
                    ""
                } else {
                    val builder = StringBuilder()
                    // Same rule as for actor names: "Team Alpha Beta" gives "TA", provided both
                    // words pass isValidWord.
                    channelTitle.split(Regex("\\s+")).withIndex().takeWhile { it.index < 2 }.forEach {
                        if (StringUtils.isValidWord(it.value)) {
                            builder.append(it.value[0])
                        }
                    }
                    builder.toString()
                }
                val iBitmap: Bitmap = ImageUtils.createPlaceholderBitmap(initials)
                BitmapDrawable(context.resources, iBitmap)
            }
        }


        // A blank or missing URL shows the chosen drawable directly, after cancelling any load
        // still tied to the recycled view. Otherwise the drawable serves as the placeholder while
        // the image loads.
        if (channel.imageUrl.isNullOrBlank()) {
            PicassoManager.cancelRequest(binding.chatIcon)
            binding.chatIcon.setImageDrawable(drawable)
        } else {
            PicassoManager.loadIntoView(binding.chatIcon, channel.imageUrl, true, drawable)
        }


        // A missing last message shows an empty line. "<b>Hi</b> there" becomes "Hi there";
        // entities such as &amp; are left as they are.
        holder.getItemBinding().lastMessage.text = stripHtml(channel.lastMessage?.message).orEmpty()

        binding.executePendingBindings()

    }

    override fun getItemCount(): Int {
        return channels.size
    }

    /**
     * Only unread rows are refreshed, since only their footers read this value. Read rows pick up
     * the new menu tint when they are next bound.
     */
    fun setSelectedChannelId(id: Int?) {
        this.selectedChannelId = id
        channels.forEachIndexed { index, channel -> if (channel.isUnread) notifyItemChanged(index) }
    }

    private fun stripHtml(html: String?): String? {
        // Removes each run from "<" to the next ">" that has no angle bracket inside it. Null
        // stays null, and the caller turns it into an empty string.
        return html?.replace("<[^><]*>".toRegex(), "")
    }

}
