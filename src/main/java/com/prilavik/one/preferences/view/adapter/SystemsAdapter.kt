/*
 * Shows BackendSystem entries in a RecyclerView, with one data-bound row per system and a colored
 * credential status line. Data only enters through setItems, which clears, bulk-inserts or diffs
 * against the current list. onBindViewHolder then reads that list by position. The status text
 * depends on the shared SystemsDelegate connection flag.
 */
package com.prilavik.one.preferences.view.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.data.BackendSystem
import com.prilavik.one.databinding.PreferencesSystemEntryBinding
import com.prilavik.one.utils.SystemsDelegate

internal class SystemsAdapter(private val listener: OnSystemSelectedListener) :
    RecyclerView.Adapter<SystemsAdapter.SystemViewHolder>() {

    /**
     * Holds the current rows as the adapter's own copy, because both addAll and toMutableList copy
     * the caller's list.
     */
    private var items: MutableList<BackendSystem> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SystemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = PreferencesSystemEntryBinding.inflate(inflater, parent, false)

        return SystemViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: SystemViewHolder, position: Int) {
        holder.binding.apply {
            val systemInfo = items[position]
            // Hands the row's system and the listener to the binding as its variables.
            this.systemInfo = systemInfo
            presenter = listener
            systemName.text = systemInfo.systemName

            // Credential state is only meaningful after a successful hub connection.
            if (SystemsDelegate.isSuccessfullyConnected) {
                // Compares the credential state as exact strings. Only a saved and valid logon
                // turns green, and the other three known states turn red.
                when (systemInfo.credentialState) {
                    "NoLogonSaved" -> {
                        statusView.setText(R.string.creds_NoLogonSaved)
                        statusView.setTextColor(Color.RED)
                    }
                    "LogonSavedButInvalid" -> {
                        statusView.setText(R.string.creds_LogonSavedButInvalid)
                        statusView.setTextColor(Color.RED)
                    }
                    "Unknown" -> {
                        statusView.setText(R.string.creds_Unknown)
                        statusView.setTextColor(Color.RED)
                    }
                    "LogonSavedAndValid" -> {
                        statusView.setText(R.string.creds_LogonSavedAndValid)
                        statusView.setTextColor(Color.parseColor("#009933"))
                    }
                }
            } else {
                statusView.setText(R.string.error_connecting_to_hub)
                statusView.setTextColor(Color.RED)
            }

            // Applies the binding variables at once, so the row shows this item's data now rather
            // than on a later frame.
            executePendingBindings()
        }
    }

    fun setItems(newItems: List<BackendSystem>?) {
        // A null list empties the adapter and redraws everything without item animations.
        if (newItems == null) {
            items.clear()
            notifyDataSetChanged()
        } else if (items.isEmpty()) {
            items.addAll(newItems)
            notifyItemRangeInserted(0, newItems.size)
        } else {
            // Rows count as the same system when systemName matches, and as unchanged when the
            // whole BackendSystem is equal. The callback reads items, so the diff has to be
            // calculated before items is replaced below.
            val diffRes = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = items.size

                override fun getNewListSize() = newItems.size

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                    items[oldItemPosition].systemName == newItems[newItemPosition].systemName

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                    newItems[newItemPosition] == items[oldItemPosition]
            })

            items = newItems.toMutableList()

            // Dispatched after the swap, so the item count and bound data already match the new
            // list when RecyclerView applies the changes.
            diffRes.dispatchUpdatesTo(this)
        }
    }

    class SystemViewHolder(val binding: PreferencesSystemEntryBinding) : RecyclerView.ViewHolder(binding.root)
}
