/*
 * Lists chat actors for selection, sorted by name, with a photo or initials icon for each row. A
 * master list `actors` keeps every actor ever received, and a `SortedList` holding the same
 * objects drives what the RecyclerView shows. `updateActors` merges incoming actors by id and
 * `removeActor` clears a selection flag. In both, a flag changed on the shared object shows up in
 * both lists, and SortedList batches the row notifications. The filter rebuilds the displayed list
 * from the master list by a name substring, so rows hidden by a filter still receive flag updates.
 */
package com.prilavik.one.chat.view.adapters

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import com.prilavik.one.PrilavikOne
import com.prilavik.one.chat.model.SelectedChatActor
import com.prilavik.one.common.dataaccess.UserData
import com.prilavik.one.databinding.ChatActorSelectionBinding
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.utils.StringUtils

class ActorSelectionAdapter(
    private val actorSelectedCallback: ActorSelectedCallback
) : RecyclerView.Adapter<ActorSelectionAdapter.ViewHolder>(),
    Filterable {
    /**
     * Entries are never removed, only added or mutated. Both `updateActors` and `performFiltering`
     * lock on this list, since a Filter runs `performFiltering` on a worker thread.
     */
    private val actors = mutableListOf<SelectedChatActor>()

    /**
     * The callback passes each SortedList change on to the matching RecyclerView notification.
     * Inside a batch, these arrive coalesced when `endBatchedUpdates` runs.
     */
    private val sortedActors: SortedList<SelectedChatActor> =
        SortedList(SelectedChatActor::class.java, object : SortedListAdapterCallback<SelectedChatActor>(
            this
        ) {

            override fun compare(item1: SelectedChatActor, item2: SelectedChatActor): Int {
                // A null name sorts as an empty string, so it comes first. String `compareTo` is
                // case-sensitive, so "Zed" sorts before "anna".
                return item1.actor.name.orEmpty().compareTo(item2.actor.name.orEmpty())
            }

            override fun areItemsTheSame(item1: SelectedChatActor, item2: SelectedChatActor): Boolean {
                // Identity here relies on `SelectedChatActor` equality, not on the actor id that
                // `updateActors` matches on.
                return item1 == item2
            }

            override fun areContentsTheSame(oldItem: SelectedChatActor, newItem: SelectedChatActor): Boolean {
                // Only the name and the two selection flags count as visible content; other fields
                // changing won't refresh a row.
                return oldItem.actor.name == newItem.actor.name &&
                    oldItem.isSelected == newItem.isSelected && oldItem.isUserSelected == newItem.isUserSelected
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
     * A null list is ignored, and the current user (`UserData.oneUserId`) is never listed.
     * Example: if the master list holds id 5 unselected and the input is id 5 selected plus id 7,
     * then 5 is flipped and its row refreshed, and 7 is inserted at its name position.
     */
    fun updateActors(list: List<SelectedChatActor>?) {
        if (list == null) return

        // Batching collects every insert and change below into a single dispatch at
        // `endBatchedUpdates`.
        sortedActors.beginBatchedUpdates()

        synchronized(actors) {
            list.filter { it.actor.id != UserData.oneUserId }.forEach {
                var actor = actors.firstOrNull { item ->
                    item.actor.id == it.actor.id
                }
                // An existing entry is mutated in place, and SortedList is told so its row shows
                // the new flags.
                if (actor != null) {
                    actor.isSelected = it.isSelected
                    actor.isUserSelected = it.isUserSelected
                    // This is -1 when the active filter has hidden the actor; then only the master
                    // copy changes.
                    val position = sortedActors.indexOf(actor)
                    if (position >= 0) {
                        sortedActors.updateItemAt(position, actor)
                    }
                } else {
                    actor = it
                    actors.add(actor)
                    // New actors are shown even if they don't match the current filter text.
                    sortedActors.add(actor)
                }
            }
        }

        sortedActors.endBatchedUpdates()
    }

    /**
     * The row stays in place; only `isSelected` is cleared and the row redrawn. An unknown id
     * changes nothing.
     */
    fun removeActor(actorId: Long) {
        sortedActors.beginBatchedUpdates()

        val actor = actors.firstOrNull { actor ->
            actor.actor.id == actorId
        }
        actor?.isSelected = false

        actor?.let {
            val position = sortedActors.indexOf(actor)

            if (position >= 0) {
                sortedActors.updateItemAt(position, actor)
            }

        }

        sortedActors.endBatchedUpdates()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            ChatActorSelectionBinding.inflate(
                LayoutInflater.from(
                    parent.context
                ), parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.binding.actor = sortedActors[position]
        holder.binding.conversation = actorSelectedCallback

        // Create primary actor image placeholder
        val res = PrilavikOne.instance.resources

        val actorName = sortedActors[position].actor.name

        // Takes the first letter of up to two whitespace-separated words: "Ada Lovelace King"
        // gives "AL". For " Bob", the split gives an empty first word, so the result is "B". A
        // null or empty name gives "".
        val initials = actorName?.run {
            when {
                this.isEmpty() -> this
                else -> this.split("\\s+".toRegex()).take(2)
                    .fold(StringBuilder()) { initials, word ->
                        if (StringUtils.isNotEmpty(word)) initials.append(word.first())
                        else initials
                    }.toString()
            }
        }.orEmpty()

        // A new placeholder bitmap is built on every bind and is shown until the remote image
        // loads, or instead of it.
        val chatPrimaryActorImageBitmap: Bitmap = ImageUtils.createPlaceholderBitmap(initials)

        val placeholder: Drawable = BitmapDrawable(res, chatPrimaryActorImageBitmap)

        val url = sortedActors[position].actor.image
        // With no URL, the view's image request is cancelled before the placeholder is set, so a
        // recycled row holds only the placeholder.
        if (url == null) {
            PicassoManager.cancelRequest(holder.binding.actorIcon)
            holder.binding.actorIcon.setImageDrawable(placeholder)
        } else {
            PicassoManager.loadIntoView(holder.binding.actorIcon, url, true, placeholder)
        }

        // Runs the data-binding updates now instead of on the next frame, so the row is complete
        // before it is laid out.
        holder.binding.executePendingBindings()
    }

    override fun getItemCount(): Int {
        return sortedActors.size()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * An empty constraint shows all actors. Otherwise it matches a case-insensitive
             * substring of the name, so "an" matches "Anna" and "Dan". The snapshot is copied
             * under the lock.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val list = mutableListOf<SelectedChatActor>()

                synchronized(actors) {
                    if (constraint.isEmpty()) {
                        list.addAll(actors)
                    } else {
                        list.addAll(
                            actors.filter {
                                it.actor.name.orEmpty().contains(constraint, ignoreCase = true)
                            }
                        )
                    }
                }

                return FilterResults().apply { values = list }
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // Replaces the whole displayed list; `addAll` re-sorts by name.
                sortedActors.clear()
                @Suppress("UNCHECKED_CAST")
                (results.values as List<SelectedChatActor>?)?.let {
                    sortedActors.addAll(it)
                }
                // This follows the item-level notifications SortedList already sent and redraws
                // every row.
                notifyDataSetChanged()
            }

        }
    }

    class ViewHolder(val binding: ChatActorSelectionBinding) : RecyclerView.ViewHolder(binding.root)
}
