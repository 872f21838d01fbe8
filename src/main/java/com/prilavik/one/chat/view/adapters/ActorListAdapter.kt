/*
 * Shows chosen chat actors as rows, each with a name binding, an avatar and one click listener
 * shared by every row. setActors keeps the private actors list and tells RecyclerView what
 * changed, by a plain range insert, a full reset or a DiffUtil pass. onBindViewHolder then reads
 * each row's actor from that same list by position. Each row carries its actor id as the view tag,
 * which is how the single listener passed to the constructor can tell rows apart.
 */
package com.prilavik.one.chat.view.adapters

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.chat.model.SelectedChatActor
import com.prilavik.one.databinding.ChatActorWithNameBinding
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.utils.StringUtils

/**
 * Adapter for displaying a list of actors.
 *
 */
class ActorListAdapter(private val actorSelectedCallback: View.OnClickListener) :
    RecyclerView.Adapter<ActorListAdapter.ActorViewHolder>() {
    /**
     * Backing list for every row. A diffed update replaces it with a new list; clearing and the
     * first fill change it in place.
     */
    private var actors: MutableList<SelectedChatActor> = mutableListOf()

    /**
     * The actual viewholder.
     */
    class ActorViewHolder(private val binding: ChatActorWithNameBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Getter for binding.
         *
         * @return the binding.
         */
        fun getItemBinding(): ChatActorWithNameBinding {
            return binding
        }
    }

    /**
     * Replaces the shown actors, dispatching a diff when the list was not empty.
     *
     * @param newActors the new actors, or null to clear the list.
     */
    fun setActors(newActors: List<SelectedChatActor>?) {
        if (newActors == null) {
            actors.clear()
            notifyDataSetChanged()
        } else {
            if (actors.isEmpty()) {
                actors.addAll(newActors)
                notifyItemRangeInserted(0, newActors.size)
            } else {
                // Rows match by actor id and count as unchanged only when the whole model equals
                // the new one, so an actor whose fields change but whose id stays gets a change
                // event instead of a remove and an insert. calculateDiff reads the old actors
                // list, so it must run before the swap below.
                val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        return actors[oldItemPosition].actor.id == newActors[newItemPosition].actor.id
                    }

                    override fun getOldListSize(): Int {
                        return actors.size
                    }

                    override fun getNewListSize(): Int {
                        return newActors.size
                    }

                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        return newActors[newItemPosition] == actors[oldItemPosition]
                    }

                })
                // The list is replaced before the updates are dispatched because the resulting
                // notifications make RecyclerView call getItemCount and onBindViewHolder, which
                // must already see the new list.
                actors = newActors.toMutableList()
                diffResult.dispatchUpdatesTo(this)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActorViewHolder {
        //create a new view

        val binding: ChatActorWithNameBinding =
            ChatActorWithNameBinding.inflate(
                LayoutInflater.from(parent.context),
                parent, false
            )
        return ActorViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ActorViewHolder, position: Int) {
        val binding = holder.getItemBinding()
        val item = actors[position]

        binding.actor = item

        // Initials built from the first two words of the name
        val name: String? = item.actor.name
        val initials = if (name.isNullOrEmpty()) {
            ""
        } else {
            val builder = StringBuilder()
            // Example: "Ada Lovelace King" splits into three words and only the first two are
            // kept, giving "AL". A word rejected by StringUtils.isValidWord adds nothing, so the
            // initials have zero to two letters.
            name.split(Regex("\\s+")).withIndex().takeWhile { it.index < 2 }.forEach {
                if (StringUtils.isValidWord(it.value)) {
                    builder.append(it.value[0])
                }
            }
            builder.toString()
        }
        val iBitmap: Bitmap = ImageUtils.createPlaceholderBitmap(initials)
        val drawable = BitmapDrawable(PrilavikOne.instance.run { resources }, iBitmap)

        // With no image, the placeholder is set directly after cancelling any load still tied to
        // this recycled view, so a late result for an earlier actor cannot replace it. With an
        // image, the same placeholder stands in while the load runs.
        if (item.actor.image == null) {
            PicassoManager.cancelRequest(binding.actorIcon)
            binding.actorIcon.setImageDrawable(drawable)
        } else {
            PicassoManager.loadIntoView(binding.actorIcon, item.actor.image, true, drawable)

        }

        // Every row shares one listener, so the actor id set as the view tag is what tells it
        // which row was tapped.
        binding.root.tag = binding.actor?.actor?.id
        binding.root.setOnClickListener(actorSelectedCallback)

        // Applies the data-binding values now instead of on the next frame, so the row is complete
        // when it is laid out.
        binding.executePendingBindings()
    }

    override fun getItemCount(): Int {
        return actors.size
    }

}
