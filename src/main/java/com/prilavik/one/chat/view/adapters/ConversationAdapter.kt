/*
 * Shows a chat conversation in a RecyclerView as one flat list of rows: an optional creator
 * header, time stamps, the user's own messages, other people's messages and info lines. Callers
 * pass the whole message list to submitMessages, which rebuilds every row with buildItems and,
 * after the first load, diffs the new rows against the current ones with DiffUtil so only changed
 * rows are notified. The header and the last read message id are kept as adapter state and folded
 * into every rebuild, while setCreatedBy and markConsumed also patch the current rows directly.
 * getItemViewType and onCreateViewHolder share one numeric code per row kind, onBindViewHolder
 * casts the row by holder class, and bindMessageContent binds the text and image part shared by
 * both message layouts.
 */
package com.prilavik.one.chat.view.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityOptionsCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.activities.ImageZoomActivity
import com.prilavik.one.chat.model.ChatMessage
import com.prilavik.one.chat.model.ChatMessageType
import com.prilavik.one.common.dataaccess.UserData
import com.prilavik.one.databinding.ChatConversationCreatedByBinding
import com.prilavik.one.databinding.ChatConversationInfoBinding
import com.prilavik.one.databinding.ChatConversationMessageContentBinding
import com.prilavik.one.databinding.ChatConversationMessageItemBinding
import com.prilavik.one.databinding.OtherMessageItemBinding
import com.prilavik.one.databinding.TimestampBinding
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.image.saveBitmapToTempFile
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.StringUtils
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

class ConversationAdapter(private val context: Context, private val conversationId: Long) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Current rows in display order. submitMessages replaces the whole list, and the header and
     * consumed methods edit it in place.
     */
    private var items: MutableList<ConversationData> = mutableListOf()
    /**
     * Remembered so that every buildItems call puts the header first. Null means the list has no
     * header row.
     */
    private var createdBy: ConversationData.CreatedBy? = null

    /**
     * Messages with an index up to and including this value count as read when rows are rebuilt.
     * With -1, every message with index 0 or more counts as unread.
     */
    private var lastConsumedMessageId: Long = -1

    /**
     * The header can only be at position 0, so only that row is checked and removed.
     */
    fun removeCreatedBy() {
        createdBy = null
        if (items.isNotEmpty() && items[0] is ConversationData.CreatedBy) {
            items.removeAt(0)
            notifyItemRemoved(0)
        }
    }

    /**
     * Replaces an existing header in place with a change notification. Otherwise it inserts the
     * header at 0, which shifts every other row down by one.
     */
    fun setCreatedBy(createdByTitle: String, createdByDate: Date) {
        val newItem = ConversationData.CreatedBy(createdByTitle, createdByDate)
        createdBy = newItem
        if (items.isNotEmpty() && items[0] is ConversationData.CreatedBy) {
            items[0] = newItem
            notifyItemChanged(0)
        } else {
            items.add(0, newItem)
            notifyItemInserted(0)
        }
    }

    /**
     * Stores the id for later rebuilds, then flags only the first unconsumed own message whose
     * index equals it. For example, after markConsumed(42) the row with index 42 is redrawn as
     * read, but a row with index 40 keeps its old flag until the next submitMessages marks it
     * through index <= 42.
     */
    fun markConsumed(messageId: Long) {
        lastConsumedMessageId = messageId

        // The row object is changed in place because hasBeenConsumed is a var, so no new item is
        // built.
        val lastMessage = items.indexOfFirst { it is ConversationData.MyMessage && it.message.index == messageId && !it.hasBeenConsumed }
        if (lastMessage >= 0) {
            (items[lastMessage] as ConversationData.MyMessage).hasBeenConsumed = true
            notifyItemChanged(lastMessage)
        }
    }

    /**
     * On the first load every row is inserted. Later loads go through DiffUtil so that rows keep
     * their positions and animations instead of the whole list being reset.
     */
    fun submitMessages(newMessages: List<ChatMessage>) {
        val newItems = buildItems(newMessages)
        if (items.isEmpty()) {
            items.addAll(newItems)
            notifyItemRangeInserted(0, newItems.size)
        } else {
            val diffCallback = object : DiffUtil.Callback() {
                override fun getOldListSize() = items.size
                override fun getNewListSize() = newItems.size

                // Header, time stamp and info rows are matched by data class equality, so a time
                // stamp with a different date counts as a different row and is removed and
                // inserted.
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val oldItem = items[oldItemPosition]
                    val newItem = newItems[newItemPosition]

                    // MyMessage and OthersMessage items are treated as the same item if their
                    // message index is the same.
                    return if (oldItem is ConversationData.MyMessage && newItem is ConversationData.MyMessage) {
                        oldItem.message.index == newItem.message.index
                    } else if (oldItem is ConversationData.OthersMessage && newItem is ConversationData.OthersMessage) {
                        oldItem.message.index == newItem.message.index
                    } else {
                        oldItem == newItem
                    }
                }

                // Own rows also compare the indicator and read flags, so a message that stops
                // being the newest or becomes read is redrawn.
                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val oldItem = items[oldItemPosition]
                    val newItem = newItems[newItemPosition]

                    return if (oldItem is ConversationData.MyMessage && newItem is ConversationData.MyMessage) {
                        isSameMessage(oldItem.message, newItem.message) &&
                                oldItem.showMessageIndicator == newItem.showMessageIndicator &&
                                oldItem.hasBeenConsumed == newItem.hasBeenConsumed
                    } else if (oldItem is ConversationData.OthersMessage && newItem is ConversationData.OthersMessage) {
                        isSameMessage(oldItem.message, newItem.message)
                    } else {
                        oldItem == newItem
                    }
                }
            }
            // The diff must be calculated while items still holds the old rows, because the
            // callback reads them. Only then can the list be swapped and the updates dispatched.
            val diffResults = DiffUtil.calculateDiff(diffCallback)
            items = newItems
            diffResults.dispatchUpdatesTo(this)
        }
    }

    /**
     * Dates within 5000 ms count as equal. For example, 12:00:00.000 and 12:00:04.900 differ by
     * 4900 ms and match. Index, type and previewAttachment are not compared.
     */
    private fun isSameMessage(first: ChatMessage, second: ChatMessage): Boolean {
        return first.message == second.message &&
                first.actorId == second.actorId &&
                first.attachment == second.attachment &&
                first.failure == second.failure &&
                abs(first.date.time - second.date.time) <= 5000
    }

    /**
     * Rebuilds all rows from scratch, so the header, time stamp grouping, follow-up runs and read
     * flags always reflect the full list in the order it was given.
     */
    private fun buildItems(data: List<ChatMessage>): MutableList<ConversationData> {
        val newItems = mutableListOf<ConversationData>()
        val created = createdBy
        if (created != null) {
            newItems.add(created)
        }

        var lastTimestamp: Date? = null

        // The highest index among all messages, not only the user's own, so the indicator appears
        // only when the user's message is the newest. An empty list gives -1.
        val lastIndex = data.maxByOrNull { it.index }?.index ?: -1
        data.forEach {
            // Each row holds a copy of the message rather than the caller's object.
            val message = it.copy()
            val useTimestamp: Boolean
            val lastDate = lastTimestamp
            // The first message always gets a time stamp.
            if (lastDate == null) {
                useTimestamp = true
            } else {
                // The gap is measured from the last shown time stamp, not from the previous
                // message. For example, with a stamp at 10:00 and messages at 10:04, 10:08 and
                // 10:10, only 10:10 gets a new stamp, because 10:00 plus 10 minutes is not after
                // 10:10.
                val tenMinutesAfterLastMessage = Calendar.getInstance()
                tenMinutesAfterLastMessage.time = lastDate
                tenMinutesAfterLastMessage.add(Calendar.MINUTE, 10)
                useTimestamp = tenMinutesAfterLastMessage.time <= message.date
            }
            if (useTimestamp) {
                lastTimestamp = message.date
                newItems.add(ConversationData.TimeStamp(message.date))
            }

            // Only Info and Normal messages produce a row. Any other type can still have added a
            // time stamp above.
            when (message.type) {
                ChatMessageType.Info -> {
                    newItems.add(ConversationData.Info(message))
                }
                ChatMessageType.Normal -> {
                    // A message whose actor is null is treated as someone else's.
                    if (message.actor?.id == UserData.oneUserId) {
                        val showIndicator = message.index == lastIndex
                        val hasBeenConsumed = message.index <= lastConsumedMessageId
                        newItems.add(ConversationData.MyMessage(message, showIndicator, hasBeenConsumed))
                    } else {
                        // newItems is never empty here because the first message always adds a
                        // time stamp. A message is a follow-up only when the row directly before
                        // it is another person's message with an equal actor, so a time stamp
                        // between them breaks the run.
                        val lastItem = newItems.last()
                        val isFollowUpMessage =
                            lastItem is ConversationData.OthersMessage && lastItem.message.actor == message.actor
                        newItems.add(ConversationData.OthersMessage(message, isFollowUpMessage))
                    }
                }
                else -> {}
            }
        }

        return newItems
    }

    /**
     * The codes match getItemViewType. Code 3 and any unknown code fall to the last branch, which
     * builds the other-person message holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val binding = ChatConversationCreatedByBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                CreatedByViewHolder(binding)
            }
            1 -> {
                val binding = TimestampBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                TimeStampViewHolder(binding)
            }
            2 -> {
                val binding = ChatConversationMessageItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                MyMessageViewHolder(binding)
            }
            4 -> {
                val binding = ChatConversationInfoBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                InfoViewHolder(binding)
            }
            else -> {
                val binding = OtherMessageItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                OthersMessageViewHolder(binding)
            }
        }
    }

    /**
     * The Large variant is loaded into the list, while the Original variant of the same file is
     * passed to the zoom screen.
     */
    private fun buildLargeImageUrl(fileId: String, fileName: String): String {
        return "${PrilavikOne.serverBaseUrl}/api/v2/chat/image/$conversationId/$fileId/Large/$fileName"
    }

    private fun buildOriginalImageUrl(fileId: String, fileName: String): String {
        return "${PrilavikOne.serverBaseUrl}/api/v2/chat/image/$conversationId/$fileId/Original/$fileName"
    }

    /**
     * Each cast relies on getItemViewType having picked the holder kind for the same row, so the
     * two must stay in step.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CreatedByViewHolder) {
            val data = items[position] as ConversationData.CreatedBy
            holder.binding.createdBy = data.createdByTitle
            holder.binding.createdAt = StringUtils.formatDate(data.createdByDate, "g")
        } else if (holder is TimeStampViewHolder) {
            val data = items[position] as ConversationData.TimeStamp
            holder.binding.timestamp = StringUtils.formatDate(data.timestamp, "g")
        } else if (holder is MyMessageViewHolder) {
            val data = items[position] as ConversationData.MyMessage
            val message = data.message

            bindMessageContent(message, holder.binding.messageContent)

            // The sent or read icon is shown only on the newest message and only if sending did
            // not fail.
            holder.binding.messageContent.showImage =
                data.showMessageIndicator && !data.message.failure

            if (data.showMessageIndicator && !data.message.failure) {
                if (data.hasBeenConsumed) {
                    holder.binding.messageContent.imageView.setImageResource(R.drawable.ic_prilavik_chat_message_read)
                } else {
                    holder.binding.messageContent.imageView.setImageResource(R.drawable.ic_prilavik_chat_message_sent)
                }
            }
            holder.binding.invalidateAll()
        } else if (holder is OthersMessageViewHolder) {
            val data = items[position] as ConversationData.OthersMessage
            val message = data.message
            val resources = PrilavikOne.instance.resources
            // Initials come from at most two words. "Ann Marie Lee" splits into "Ann" and "Marie
            // Lee", giving "AM". " Ann" splits into an empty part and "Ann"; the blank part is
            // skipped, giving "A". An empty name passes an empty string to the placeholder.
            val rawName = message.actorName ?: ""
            val name = if (rawName.isEmpty()) {
                rawName
            } else {
                // Initials from the first two words of the name
                val split = rawName.split("\\s+".toRegex(), 2)
                val initials = StringBuilder()
                split.forEach { part ->
                    if (StringUtils.isNotBlank(part)) {
                        initials.append(part[0])
                    }
                }
                initials.toString()
            }
            val bitmap = ImageUtils.createPlaceholderBitmap(name)
            val bitmapDrawable = BitmapDrawable(resources, bitmap)
            // Without an actor image, any pending load on this recycled view is cancelled so it
            // cannot later overwrite the placeholder.
            if (message.actor?.image == null) {
                PicassoManager.cancelRequest(holder.binding.actorIcon)
                holder.binding.actorIcon.setImageDrawable(bitmapDrawable)
            } else {
                PicassoManager.loadIntoView(
                    holder.binding.actorIcon,
                    message.actor!!.image,
                    true,
                    bitmapDrawable
                )
            }
            holder.binding.senderName = message.actorName
            holder.binding.ownMessage = data.isFollowUp

            bindMessageContent(message, holder.binding.content)
            holder.binding.invalidateAll()
        } else if (holder is InfoViewHolder) {
            val data = items[position] as ConversationData.Info
            holder.binding.description = data.message.message
            holder.binding.invalidateAll()
        }
    }

    /**
     * Binds the text and image part shared by own and other-person messages. A server attachment
     * takes precedence over a local preview bitmap.
     */
    private fun bindMessageContent(
        message: ChatMessage,
        binding: ChatConversationMessageContentBinding,
    ) {
        val messageText = message.message
        if (messageText != null) {
            // The flags overload of Html.fromHtml exists only from API 24 (N), so older devices
            // use the one-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                binding.messageText.text =
                    Html.fromHtml(messageText)
            } else {
                binding.messageText.text =
                    Html.fromHtml(messageText, Html.FROM_HTML_MODE_LEGACY)
            }
            // Lets links in the HTML text respond to taps.
            binding.messageText.movementMethod =
                LinkMovementMethod.getInstance()
        } else {
            binding.messageText.text = null
        }
        // State is reset first because views are recycled; without it an image, a pending image load
        // or click listener from an earlier message would remain on this row.
        binding.loading = false
        binding.highlighted = message.attachment != null
        binding.avatarClickListener = null
        PicassoManager.cancelRequest(binding.chatImage)
        binding.chatImage.setImageBitmap(null)
        // The name is shown only for an attachment that has no text.
        binding.showName = message.attachment != null && messageText.isNullOrEmpty()

        if (message.attachment != null) {
            // Loading stays true until ImageLoadCallback reports success or error.
            binding.loading = true
            PicassoManager.loadIntoView(
                binding.chatImage,
                buildLargeImageUrl(message.attachment.fileId, message.attachment.fileName),
                loadCallback = ImageLoadCallback(binding, message)
            )
            // Tapping the image opens the zoom screen with a shared element transition named
            // "image".
            binding.avatarClickListener = object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(context, ImageZoomActivity::class.java)
                    val originalImage = buildOriginalImageUrl(
                        message.attachment.fileId,
                        message.attachment.fileName
                    )

                    intent.putExtra("com.prilavik.one.EXTRA_IMAGE_URL", originalImage)

                    // The currently shown bitmap is saved so the zoom screen can show it during
                    // the transition while the original loads.
                    // Without a loaded bitmap the zoom screen shows only the original.
                    (binding.chatImage.drawable as? BitmapDrawable)?.bitmap?.let { smallBitmap ->
                        val smallImagePath = saveBitmapToTempFile(
                            smallBitmap,
                            context
                        )
                        intent.putExtra("com.prilavik.one.EXTRA_SMALL_IMAGE_PATH", smallImagePath)
                    }

                    // The adapter's context must be an Activity, otherwise this cast fails when
                    // the image is tapped.
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        context as Activity,
                        binding.chatImage,
                        "image"
                    )
                    context.startActivity(intent, options.toBundle())
                }
            }
        } else if (message.previewAttachment != null) {
            binding.highlighted = true
            binding.showName = messageText.isNullOrEmpty()
            binding.chatImage.setImageBitmap(message.previewAttachment)
        }
        binding.invalidateAll()
    }

    /**
     * Clears the loading state when the image load finishes, whether it succeeds or fails. It is
     * only created for messages that have an attachment, so the non-null assertions in onError
     * hold.
     */
    private class ImageLoadCallback(
        private val contentBinding: ChatConversationMessageContentBinding,
        private val message: ChatMessage
    ) : Callback {
        override fun onSuccess() {
            contentBinding.loading = false
        }

        override fun onError(e: Exception?) {
            AppLog.warn(
                "Could not load chat image. File ID: ${message.attachment!!.fileId}, Filename: ${message.attachment!!.fileName}",
                e, "ConversationAdapter"
            )
            contentBinding.loading = false
        }
    }

    /**
     * The when is exhaustive over the sealed class, so every row maps to a code without an else
     * branch.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is ConversationData.CreatedBy -> 0
            is ConversationData.TimeStamp -> 1
            is ConversationData.MyMessage -> 2
            is ConversationData.OthersMessage -> 3
            is ConversationData.Info -> 4
        }
    }

    override fun getItemCount() = items.size

    /**
     * The row kinds are data classes, so the default diff comparisons and the header check rely on
     * value equality.
     */
    private sealed class ConversationData {
        data class CreatedBy(val createdByTitle: String, val createdByDate: Date) :
            ConversationData()

        data class TimeStamp(val timestamp: Date) : ConversationData()
        /**
         * The flags are vars so markConsumed can update a row without replacing it.
         */
        data class MyMessage(
            val message: ChatMessage, var showMessageIndicator: Boolean, var
            hasBeenConsumed: Boolean
        ) : ConversationData()

        /**
         * isFollowUp marks a message that continues a run of rows from the same sender.
         */
        data class OthersMessage(val message: ChatMessage, val isFollowUp: Boolean) :
            ConversationData()

        data class Info(val message: ChatMessage) : ConversationData()
    }

    /**
     * Each holder only keeps its binding. All binding logic is in onBindViewHolder.
     */
    class CreatedByViewHolder(val binding: ChatConversationCreatedByBinding) :
        RecyclerView.ViewHolder(binding.root)

    class TimeStampViewHolder(val binding: TimestampBinding) :
        RecyclerView.ViewHolder(binding.root)

    class MyMessageViewHolder(val binding: ChatConversationMessageItemBinding) :
        RecyclerView.ViewHolder(binding.root)

    class OthersMessageViewHolder(val binding: OtherMessageItemBinding) :
        RecyclerView.ViewHolder(binding.root)

    class InfoViewHolder(val binding: ChatConversationInfoBinding) :
        RecyclerView.ViewHolder(binding.root)
}
