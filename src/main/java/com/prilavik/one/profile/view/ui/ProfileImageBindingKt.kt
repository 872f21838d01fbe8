/*
 * Fills profile image views. With a URL, the image is loaded through PicassoManager and the
 * fallback drawable is passed as its default. Without a URL, the fallback is set directly, and
 * with no fallback the view keeps what it showed. Banners fall back to a plain color. User
 * profiles fall back to an initials bitmap at the expanded profile picture size, and channels to a
 * bundled drawable.
 */
package com.prilavik.one.profile.view.ui

import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.prilavik.one.R
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.utils.StringUtils

fun setBannerImage(banner: ImageView, imageUrl: String?, defaultColor: Int?) {
    // A null defaultColor gives no fallback, so a banner with neither URL nor color is left
    // untouched.
    val fallback = defaultColor?.let { ColorDrawable(it) }

    if (imageUrl != null)
        PicassoManager.loadIntoView(banner, imageUrl, defaultImage = fallback)
    else if (fallback != null)
        banner.setImageDrawable(fallback)
}

fun setProfileImage(
    profile: ImageView,
    imageUrl: String?,
    profileName: String?,
    profileType: ProfileType,
    resources: Resources
) {
    val fallback = when (profileType) {
        // A null profileName leaves USER without a fallback.
        ProfileType.USER -> profileName?.let { name ->
            val sizeDimension =
                resources.getDimensionPixelOffset(R.dimen.profile_picture_size_expanded)
            // Initials take the first character of each of the first two whitespace-separated
            // pieces, so "Ada Lovelace King" gives "AL". Pieces that StringUtils.hasText rejects
            // are dropped only after the two-piece cut, so "  Ada Lovelace" splits to "", "Ada",
            // "Lovelace" and gives just "A". An empty name passes through unchanged.
            val placeholderInitials = if (name.isEmpty()) name else name
                .split("\\s+".toRegex())
                .withIndex()
                .takeWhile { it.index < 2 } // First two words at most
                .filter { StringUtils.hasText(it.value) }
                .joinToString("") { it.value[0].toString() }

            BitmapDrawable(
                resources,
                ImageUtils.createPlaceholderBitmap(
                    placeholderInitials,
                    ImageUtils.Size(sizeDimension, sizeDimension)
                )
            )
        }
        ProfileType.CHANNEL -> {
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_channel_fallback_with_background,
                null
            )
        }
    }

    if (imageUrl != null)
        PicassoManager.loadIntoView(profile, imageUrl, isProfileImage = true, defaultImage = fallback)
    else if (fallback != null)
        profile.setImageDrawable(fallback)
}
