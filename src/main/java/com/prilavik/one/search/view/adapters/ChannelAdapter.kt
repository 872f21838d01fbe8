/*
 * Shows channel profiles in a RecyclerView as up to two sections, subscribed channels first and
 * the rest after, each section under a header, with an optional loading row at the top.
 * setChannels rebuilds the full entry list, setMyChannelsVisible adds or removes the loading row,
 * and setFilter narrows channels by name. Each of these ends in applyFilter, which derives
 * displayedEntries from entries under the shared lock, diffs it against the list shown before and
 * dispatches the changes. Tapping a channel row opens ProfileActivity for that channel.
 */
package com.prilavik.one.search.view.adapters

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.profile.model.ChannelProfile
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.view.ui.ProfileActivity

class ChannelAdapter(val context: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val VIEW_TYPE_LOADING_ENTRY = 0
        private const val VIEW_TYPE_HEADER_ENTRY = 1
        private const val VIEW_TYPE_CHANNEL_ENTRY = 2
    }

    /**
     * Guards entries, filter and displayedEntries; the synchronized blocks on it are reentrant, so
     * applyFilter can run inside setChannels and setMyChannelsVisible while they hold it.
     */
    private val lock = Any()

    private var myChannelsVisible = false

    /**
     * applyFilter tells headers apart only by comparing their title with these two strings.
     */
    private val myChannelsTitle = context.getString(R.string.channel_header_my_channels)
    private val moreChannelsTitle = context.getString(R.string.channel_header_more_channels)

    private var entries = mutableListOf<Entry>()
    /**
     * What the recycler shows; never the same list object as entries, so changes to entries stay
     * invisible until applyFilter diffs them in.
     */
    private var displayedEntries: List<Entry> = emptyList()

    /**
     * The last filter applied; it starts empty, so setFilter("") does nothing until a different
     * filter has been set.
     */
    private var filter: String = ""

    private val placeholder by lazy { ContextCompat.getDrawable(context, R.drawable.ic_channel_fallback_with_background) }

    /**
     * Not forced, so passing the same string again skips both the filtering and the diff.
     */
    fun setFilter(filter: String) {
        applyFilter(filter, false)
    }

    fun setMyChannelsVisible(isVisible: Boolean) {
        synchronized(lock) {
            myChannelsVisible = isVisible

            // The loading entry is always kept at the start of the list
            val showingLoading = entries.firstOrNull() == Entry.LoadingEntry
            // Example: entries [Header, A] with isVisible true become [Loading, Header, A]; false
            // on [Loading, Header, A] removes index 0 again.
            if (isVisible && !showingLoading) {
                entries.add(0, Entry.LoadingEntry)
            } else if (!isVisible && showingLoading) {
                entries.removeAt(0)
            }

            // Force a re-filter if we have changed the loading state.
            if (isVisible != showingLoading) {
                applyFilter(filter, true)
            }
        }
    }

    /**
     * The header layout's root must be a TextView and the channel layout's root a ViewGroup, or
     * the casts below throw.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            VIEW_TYPE_LOADING_ENTRY -> {
                LoadingViewHolder(inflater.inflate(R.layout.channel_list_entry_loading, parent, false))
            }

            VIEW_TYPE_HEADER_ENTRY -> {
                HeaderViewHolder(inflater.inflate(R.layout.app_section_title_field, parent, false) as TextView)
            }

            VIEW_TYPE_CHANNEL_ENTRY -> {
                ChannelViewHolder(inflater.inflate(R.layout.channel_list_entry, parent, false) as ViewGroup)
            }

            else -> {
                throw IllegalStateException("Unexpected viewType ($viewType).")
            }
        }
    }

    override fun getItemCount(): Int {
        return displayedEntries.size
    }

    /**
     * Loading rows need no binding; every other holder reads its entry from displayedEntries at
     * the same position getItemViewType used.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            val headerEntry = displayedEntries[position] as Entry.Header
            holder.titleView.text = headerEntry.title
        } else if (holder is ChannelViewHolder) {
            val entry = displayedEntries[position] as Entry.Channel
            val channel = entry.channel

            // Set profile name
            holder.nameView.text = channel.name

            // Set profile picture
            if (channel.image != null) {
                PicassoManager.loadIntoView(holder.iconView, channel.image, isProfileImage = true, defaultImage = placeholder)
            } else {
                // This holder may be recycled from another channel, so any image request still
                // tied to it is cancelled before the placeholder is set.
                PicassoManager.cancelRequest(holder.iconView)
                holder.iconView.setImageDrawable(placeholder)
            }

            // The listener is replaced on every bind so it captures the channel now shown; it only
            // starts the activity if the host activity is not finishing or destroyed.
            holder.rootView.setOnClickListener {
                if (!context.isFinishing && !context.isDestroyed) {
                    Intent(context, ProfileActivity::class.java).apply {
                        putExtra("com.prilavik.one.EXTRA_PROFILE_ID", channel.id)
                        putExtra("com.prilavik.one.EXTRA_PROFILE_TYPE", ProfileType.CHANNEL)
                        context.startActivity(this)
                    }
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return displayedEntries[position].viewType
    }

    fun setChannels(channels: List<ChannelProfile>) {
        // The minus removes every element equal to a subscribed one, leaving the unsubscribed
        // channels in input order.
        val mineChannels = channels.filter { it.subscribed }
        val otherChannels = channels - mineChannels

        val newEntries = mutableListOf<Entry>()

        synchronized(lock) {
            // Keeps the loading row if it is shown now, since new channel data does not decide its
            // visibility.
            if (entries.firstOrNull() == Entry.LoadingEntry) {
                newEntries += Entry.LoadingEntry
            }

            if (mineChannels.isNotEmpty()) {
                newEntries += Entry.Header(myChannelsTitle)
            }

            // Example: A (subscribed), B, C (subscribed) become [Loading?, Header(my), A, C,
            // Header(more), B].
            newEntries += mineChannels.map { Entry.Channel(it) }

            if (otherChannels.isNotEmpty()) {
                newEntries += Entry.Header(moreChannelsTitle)
            }

            // Add the rest of the channels
            newEntries += otherChannels.map { Entry.Channel(it) }

            // A new list object is assigned, so displayedEntries, which is still the old list,
            // stays a valid base for the diff.
            entries = newEntries

            // Force a re-filter, which announces the changes, including the first load's inserts.
            applyFilter(filter, true)
        }
    }

    /**
     * force makes the recompute and diff run even when the filter string is unchanged, which is
     * needed after entries change.
     */
    private fun applyFilter(filter: String, force: Boolean) {
        synchronized(lock) {
            if (!force && this.filter == filter) {
                return
            }

            this.filter = filter

            val oldList = displayedEntries
            val newList = if (filter.isBlank()) {
                // A copy, because setMyChannelsVisible edits entries in place and must not change
                // what the recycler shows before the diff.
                entries.toList()
            } else {
                // Loading and header entries always pass; a channel passes if its name contains
                // the filter, ignoring case.
                entries.filter { it !is Entry.Channel || it.channel.name.contains(filter, true) }.let {
                    // If only one type of channel is present after filtering, drop the header
                    // of the missing type
                    val hasMyChannels = it.any { e ->
                        e is Entry.Channel && e.channel.subscribed
                    }

                    val hasOtherChannels = it.any { e ->
                        e is Entry.Channel && !e.channel.subscribed
                    }

                    // Example: filter "new" matching only subscribed "News" keeps Header(my) and
                    // drops Header(more); if nothing matches, both headers go and only the loading
                    // row can remain.
                    if (!hasMyChannels || !hasOtherChannels) {
                        it.filter { e ->
                            if (e !is Entry.Header) {
                                return@filter true
                            }

                            (hasMyChannels && e.title == myChannelsTitle) || (hasOtherChannels && e.title == moreChannelsTitle)
                        }
                    } else {
                        it
                    }
                }
            }

            // The diff is computed on the calling thread while the lock is held.
            val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = oldList.size

                override fun getNewListSize() = newList.size

                // Channels are matched by id, so a renamed channel shows as a change to one row,
                // not a removal plus an insertion.
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val old = oldList[oldItemPosition]
                    val new = newList[newItemPosition]

                    return when (old) {
                        is Entry.LoadingEntry -> {
                            new == Entry.LoadingEntry
                        }

                        is Entry.Header -> {
                            // Two headers are the same if they are identical, i.e. they have the same title
                            new == old
                        }

                        is Entry.Channel -> {
                            new is Entry.Channel && old.channel.id == new.channel.id
                        }
                    }
                }

                // Only id, name and image are compared, the fields onBindViewHolder shows; other
                // field changes trigger no rebind.
                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val old = oldList[oldItemPosition]
                    val new = newList[newItemPosition]

                    return when (old) {
                        is Entry.LoadingEntry -> {
                            new == Entry.LoadingEntry
                        }

                        is Entry.Header -> {
                            new == old
                        }

                        is Entry.Channel -> {
                            new is Entry.Channel && old.channel.id == new.channel.id
                                    && old.channel.name == new.channel.name
                                    && old.channel.image == new.channel.image
                        }
                    }
                }
            })

            // Set before dispatching so that binds triggered by the updates read the new list.
            displayedEntries = newList
            diffResult.dispatchUpdatesTo(this)
        }
    }

    /**
     * The viewType each entry carries is what getItemViewType returns; Header and Channel are data
     * classes, so equality compares title or channel, and LoadingEntry is a single object.
     */
    private sealed class Entry(val viewType: Int) {
        object LoadingEntry : Entry(VIEW_TYPE_LOADING_ENTRY)

        data class Header(val title: String) : Entry(VIEW_TYPE_HEADER_ENTRY)

        data class Channel(val channel: ChannelProfile) : Entry(VIEW_TYPE_CHANNEL_ENTRY)
    }

    /**
     * The icon and name views are looked up once per holder and reused on every bind.
     */
    private class ChannelViewHolder(val rootView: ViewGroup) : RecyclerView.ViewHolder(rootView) {
        val iconView: ImageView = rootView.findViewById(R.id.channel_icon)
        val nameView: TextView = rootView.findViewById(R.id.channel_name)
    }

    private class HeaderViewHolder(val titleView: TextView) : RecyclerView.ViewHolder(titleView)

    private class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
