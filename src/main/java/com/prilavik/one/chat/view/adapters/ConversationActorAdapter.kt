/*
 * Shows the actors a user can pick for a conversation, sorted by name and narrowed by a text
 * filter. The actors list holds every actor ever passed to updateActors, while the SortedList
 * holds only the rows on screen. The SortedList callback turns each insert, remove, move or change
 * into the matching RecyclerView notification. updateActors merges new data into both lists by
 * actor id, and the filter rebuilds the sorted list from the full list. Access to the full list is
 * synchronized because filtering reads it on a worker thread while updates write to it.
 */
package com.prilavik.one.chat.view.adapters

import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import com.prilavik.one.PrilavikOne
import com.prilavik.one.chat.dataaccess.ChatState
import com.prilavik.one.chat.model.SelectedChatActor
import com.prilavik.one.common.dataaccess.UserData
import com.prilavik.one.databinding.ChatActorWithConversationSelectBinding
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.utils.StringUtils

/**
 * Adapter for showing list of actors which user can select for a conversation.
 */
class ConversationActorAdapter(private val actorSelectedCallback: ActorSelectedCallback) :
    RecyclerView.Adapter<ConversationActorAdapter.ConversationActorViewHolder>(),
    Filterable {

    /**
     * Unfiltered master list. Entries are only added or updated in place here, never removed.
     */
    private var actors: MutableList<SelectedChatActor> = mutableListOf()

    /**
     * Kept in name order by compare. Adding, removing or updating an item fires the onInserted,
     * onRemoved, onMoved and onChanged overrides below, which forward it to RecyclerView.
     */
    private var sortedActors: SortedList<SelectedChatActor> =
        SortedList(SelectedChatActor::class.java, object : SortedListAdapterCallback<SelectedChatActor>(this) {

            // Decides whether an updated item fires a change event. Only the name and the two
            // selection flags are compared, so a change to any other field does not redraw the row
            // by itself.
            override fun areContentsTheSame(oldItem: SelectedChatActor, newItem: SelectedChatActor): Boolean {
                return oldItem.actor.name == newItem.actor.name
                        && oldItem.isSelected == newItem.isSelected
                        && oldItem.isUserSelected == newItem.isUserSelected
            }

            override fun compare(item1: SelectedChatActor, item2: SelectedChatActor): Int {
                return item1.actor.name.compareTo(item2.actor.name)
            }

            override fun areItemsTheSame(item1: SelectedChatActor, item2: SelectedChatActor): Boolean {
                return item1 == item2
            }

            override fun onInserted(position: Int, count: Int) {
                notifyItemRangeInserted(position, count)
            }

            override fun onRemoved(position: Int, count: Int) {
                notifyItemRangeRemoved(position, count)
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                notifyItemMoved(fromPosition, toPosition)
            }

            override fun onChanged(position: Int, count: Int) {
                notifyItemRangeChanged(position, count)
            }
        })

    /**
     * The actual viewholder.
     */
    class ConversationActorViewHolder(
        private
        val binding: ChatActorWithConversationSelectBinding
    ) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Getter for binding.
         *
         * @return the binding.
         */
        fun getItemBinding(): ChatActorWithConversationSelectBinding {
            return binding
        }
    }

    /**
     * Upgrade dataset.
     *
     * @param newActors
     */
    fun updateActors(newActors: List<SelectedChatActor>?) {

        if (newActors != null) {
            // Batching coalesces the per-actor callbacks into as few notify calls as possible,
            // which are dispatched at endBatchedUpdates.
            sortedActors.beginBatchedUpdates()
            synchronized(actors) {
                for (newActor in newActors) {
                    val actorId = newActor.actor.id
                    // A linear search by id, so merging n new actors into m known ones costs about
                    // n times m checks.
                    val value = actors.firstOrNull { it.actor.id == actorId }
                    // Flags are changed on an instance the sorted list may already show, and the
                    // sorted list is told, so its row shows the new flags.
                    value?.apply {
                        isSelected = newActor.isSelected
                        isUserSelected = newActor.isUserSelected
                        // indexOf returns -1 when the actor is hidden by the current filter. In
                        // that case only the master copy changes, and the row shows the new flags
                        // once a later filter brings it back.
                        val position = sortedActors.indexOf(this)
                        if (position >= 0) {
                            sortedActors.updateItemAt(position, this)
                        }
                    } ?: run {
                        // An id not seen before goes into both lists, so it shows even if it does
                        // not match the current filter text.
                        actors.add(newActor)
                        sortedActors.add(newActor)
                    }
                }
            }
            sortedActors.endBatchedUpdates()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationActorViewHolder {
        //create a new view

        val binding: ChatActorWithConversationSelectBinding =
            ChatActorWithConversationSelectBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
        return ConversationActorViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ConversationActorViewHolder, position: Int) {
        val binding = holder.getItemBinding()
        // Positions come from the sorted, filtered list, not from actors.
        val item = sortedActors[position]

        binding.actor = item
        binding.conversation = actorSelectedCallback

        // Initials built from the first two words of the name
        val name: String? = item.actor.name
        val initials = if (name.isNullOrEmpty()) {
            ""
        } else {
            val builder = StringBuilder()
            name.split(Regex("\\s+")).withIndex().takeWhile { it.index < 2 }.forEach {
                if (StringUtils.isValidWord(it.value)) {
                    builder.append(it.value[0])
                }
            }
            builder.toString()
        }
        val drawable = BitmapDrawable(
            PrilavikOne.instance.run { resources }, ImageUtils.createPlaceholderBitmap(initials)
        )

        if (item.actor.image == null) {
            PicassoManager.cancelRequest(binding.actorIcon)
            binding.actorIcon.setImageDrawable(drawable)
        } else {
            PicassoManager.loadIntoView(binding.actorIcon, item.actor.image, true, drawable)

        }

        val localActorId = UserData.oneUserId
        // Example: with local user id 7, row 7 is never selected. Row 8 is selected only when
        // ChatState.enabled holds true; a null value counts as false.
        binding.isSelected = !(localActorId != null && item.actor.id == localActorId) && (ChatState.enabled.value
            ?: false)
        binding.executePendingBindings()
    }

    override fun getItemCount(): Int {
        return sortedActors.size()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Runs off the main thread, hence the lock on actors. An empty constraint copies every
             * actor. Otherwise the name must contain the constraint, ignoring case, so "an" keeps
             * "Anna" and "Dan".
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {

                val filterResults = FilterResults()
                val filteredList: MutableList<SelectedChatActor>

                synchronized(actors) {
                    if (constraint.isEmpty()) {
                        filteredList = actors.toMutableList()
                    } else {
                        filteredList = actors.filter {
                            it.actor.name.contains(constraint, true)
                        }.toMutableList()
                    }
                }

                filterResults.values = filteredList
                return filterResults
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // Runs on the main thread. The sorted list is cleared and refilled, which re-sorts
                // by name. notifyDataSetChanged then redraws every row, on top of the range events
                // the sorted list already sent.
                val filteredList = results.values as MutableList<SelectedChatActor>?
                sortedActors.clear()
                filteredList?.let {
                    sortedActors.addAll(it)
                }
                notifyDataSetChanged()
            }
        }
    }
}
