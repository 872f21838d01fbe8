/*
 * Shows an editable profile as one list: a header row at position 0 with a banner and a profile
 * image, then one row for each setting item. setBanner and setProfile store the header's image
 * state and redraw only row 0, and the bind step prefers a supplied bitmap over the URL or
 * placeholder path. setSettings fills the list on its first call and diffs it on later calls.
 * Every setting index is shifted by one in adapter positions, because the header occupies position
 * 0.
 */
package com.prilavik.one.profile.view.adapter

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.databinding.EditProfileEntryBinding
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.view.ui.setBannerImage
import com.prilavik.one.profile.view.ui.setProfileImage
import com.prilavik.one.profile.viewmodels.ProfileViewModel
import kotlin.math.roundToInt

class ProfileAdapter(
    private val context: FragmentActivity,
    private val onProfilePictureClicked: (View) -> Unit,
    private val onBannerPictureClicked: (View) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Header state read by onBindViewHolder; a null URL or placeholder passed to a setter keeps
     * the earlier value, but the bitmap fields are replaced on every call.
     */
    private var bannerUrl: String? = null
    private var bannerPlaceholder: Int? = null
    private var bannerPicture: Bitmap? = null

    private var profileName: String? = null
    private var profileUrl: String? = null
    private var profilePicture: Bitmap? = null

    /**
     * A null picture clears the stored bitmap, so the next bind falls back to the URL and
     * placeholder kept from earlier calls.
     */
    fun setBanner(url: String?, placeholder: Int?, picture: Bitmap?) {
        bannerPicture = picture
        if (url != null) bannerUrl = url
        if (placeholder != null) bannerPlaceholder = placeholder
        notifyItemChanged(0)
    }

    /**
     * Row 0 is redrawn only once both a name and a URL are known, so a call with only a name,
     * before any URL, stores it without a redraw.
     */
    fun setProfile(name: String?, url: String?, picture: Bitmap?) {
        profilePicture = picture
        if (name != null) profileName = name
        if (url != null) profileUrl = url
        if (profileName != null && profileUrl != null) notifyItemChanged(0)
    }

    /**
     * Setting items in display order; adapter position p shows settings[p - 1].
     */
    private var settings: MutableList<ProfileViewModel.SettingItem> =
        ArrayList()

    override fun getItemViewType(position: Int): Int {
        // Position 0 is the header (type 0), and every later position is an entry (type 1).
        return if (position > 0) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val layout =
                    LayoutInflater.from(context)
                        .inflate(R.layout.edit_profile_header, parent, false) as ViewGroup
                HeaderViewHolder(layout)
            }
            else -> EntryViewHolder(
                EditProfileEntryBinding.inflate(LayoutInflater.from(context), parent, false)
                    .apply {
                        // The lifecycle owner lets the entry's data binding observe LiveData and
                        // refresh the row when a value changes.
                        this.lifecycleOwner = context
                    })
        }
    }

    override fun getItemCount(): Int {
        // One extra row for the header, so an empty settings list still gives a count of 1.
        return settings.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Entry holders read settings[position - 1], so position 3 binds settings[2].
        when (holder) {
            is HeaderViewHolder -> {
                // A picked bitmap wins over the URL and placeholder path.
                bannerPicture?.let {
                    holder.banner.setImageBitmap(it)
                } ?: kotlin.run {
                    setBannerImage(holder.banner, bannerUrl, bannerPlaceholder)
                }

                profilePicture?.let {
                    // The bitmap is scaled to an 80 dp square with a corner radius of half its
                    // side; if dpToPx(80) gives 240, the radius is 120.
                    ImageUtils.dpToPx(80).let { size ->
                        holder.profile.setImageBitmap(
                            ImageUtils.toRoundedBitmap(
                                it,
                                (size / 2.0).roundToInt(),
                                ImageUtils.Size(size, size)
                            )
                        )
                    }
                } ?: kotlin.run {
                    setProfileImage(
                        holder.profile,
                        profileUrl,
                        profileName,
                        ProfileType.USER,
                        context.resources
                    )
                }
                // Listeners are attached again on each bind, because the holder may be recycled.
                holder.banner.setOnClickListener(onBannerPictureClicked)
                holder.profile.setOnClickListener(onProfilePictureClicked)
            }
            is EntryViewHolder -> holder.binding.entry =
                settings[position - 1]
        }
    }

    fun setSettings(newSettings: List<ProfileViewModel.SettingItem>) {
        // The first non-empty list is inserted at positions 1 to size. With an empty current list,
        // no diff is run.
        if (settings.isEmpty()) {
            settings.addAll(newSettings)
            notifyItemRangeInserted(1, settings.size)
        } else {
            val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun areItemsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
                ): Boolean {
                    // Items count as the same row when their keys match, so a changed value gives
                    // a change event rather than a remove and an insert.
                    return settings[oldItemPosition].key == newSettings[newItemPosition].key
                }

                override fun getOldListSize(): Int {
                    return settings.size
                }

                override fun getNewListSize(): Int {
                    return newSettings.size
                }

                override fun areContentsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
                ): Boolean {
                    // Contents compare the current LiveData values read as nullable strings, so
                    // two null values count as equal.
                    return (settings[oldItemPosition].valueLive.value as String?) == newSettings[newItemPosition].valueLive.value as String?
                }

            })
            // The list is swapped before the updates are dispatched, so rows rebound by those
            // notifications read the new items.
            settings = newSettings.toMutableList()
            // setting positions are shifted by one because of the header item
            result.dispatchUpdatesTo(object : ListUpdateCallback {
                // A diff insert at index 0 becomes adapter position 1, just below the header.
                override fun onInserted(position: Int, count: Int) = notifyItemRangeInserted(position + 1, count)
                override fun onRemoved(position: Int, count: Int) = notifyItemRangeRemoved(position + 1, count)
                override fun onMoved(fromPosition: Int, toPosition: Int) = notifyItemMoved(fromPosition + 1, toPosition + 1)
                override fun onChanged(position: Int, count: Int, payload: Any?) = notifyItemRangeChanged(position + 1, count, payload)
            })
        }
    }

    class HeaderViewHolder(root: ViewGroup) : RecyclerView.ViewHolder(root) {
        /**
         * Both header views must exist in edit_profile_header under these ids.
         */
        val banner: ImageView = root.findViewById<View>(R.id.banner) as ImageView
        val profile: ImageView = root.findViewById<View>(R.id.profile) as ImageView

    }

    /**
     * The binding is kept so onBindViewHolder can set its entry variable.
     */
    class EntryViewHolder(val binding: EditProfileEntryBinding) :
        RecyclerView.ViewHolder(binding.root)

}
