/*
 * A RecyclerView adapter for notification center messages. updateMessages swaps in a new list,
 * lets DiffUtil work out the row changes and scrolls to the top when the first message differs.
 * Each row holder gets the listener once when created and its message on every bind.
 */
package com.prilavik.one.notificationcenter.ui

import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.databinding.NcItemBinding
import com.prilavik.one.notificationcenter.NotificationCenterMessage
import com.prilavik.one.notificationcenter.ui.ItemSelectionHandlers.NotificationCenterListener

/**
 * Rows of the notification center (notification_center_item); a tap goes to the listener. New
 * messages come in at the top, and the list then scrolls up to show them.
 */
class NotificationCenterAdapter(
    private val fragment: Fragment,
    private val recyclerView: RecyclerView,
    private val listener: NotificationCenterListener
) : RecyclerView.Adapter<NotificationCenterAdapter.ViewHolder>() {

    class ViewHolder(val binding: NcItemBinding) : RecyclerView.ViewHolder(binding.root)

    private var messages: List<NotificationCenterMessage> = emptyList()

    fun updateMessages(list: List<NotificationCenterMessage>?) {
        val old = messages
        val new = list ?: emptyList()
        /**
         * The new list is stored before the diff is dispatched, because the dispatched
         * notifications make RecyclerView read getItemCount and bind rows from messages.
         */
        messages = new
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = new.size
            // Rows are matched by data-class equality over all five fields, so an edited message
            // counts as a removal plus an insertion.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = old[oldItemPosition] == new[newItemPosition]
            // Always true, because items already match only when fully equal.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = true
        }).dispatchUpdatesTo(this)
        /**
         * For example, old [A, B] and new [C, A, B] gives C inserted at 0, and the list scrolls so
         * it shows. An emptied list or an unchanged head does not scroll.
         */
        if (new.isNotEmpty() && old.firstOrNull() != new.first()) {
            recyclerView.scrollToPosition(0)
        }
    }

    override fun getItemCount() = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself.
        val binding = DataBindingUtil.inflate<NcItemBinding>(fragment.layoutInflater, R.layout.notification_center_item, parent, false)
        binding.setSelectionHandler(listener)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.setItemData(messages[position])
        // Binds now rather than on the next frame, so a recycled row never shows its previous
        // message.
        holder.binding.executePendingBindings()
    }
}
