package com.prilavik.one.config

import com.prilavik.one.image.ImageUtils

/**
 * Layout measures (in pixels) shared by the screens, and the app's identity.
 */
object AppConfig {
    /** Vertical space between controls. */
    val SPACING: Int
        get() = ImageUtils.dpToPx(8)

    /** Space between an icon and the text beside it. */
    val iconTextSpacing: Int
        get() = ImageUtils.dpToPx(8)

    /** Largest bitmap side the images are scaled down to; 0 or less means no limit. */
    val maxTextureSize = 4096

    /** Horizontal margin of controls. */
    fun defaultMargin() = ImageUtils.dpToPx(16)

    /** Horizontal margin of controls on a card's detail screen. */
    fun detailMargin() = ImageUtils.dpToPx(20)

    /** Horizontal margin of controls in the main screen's tabs. */
    fun mainMargin() = ImageUtils.dpToPx(12)

    object AppInfo {
        // Must be set before preferencesName is read, or reading throws. For example, a.b gives
        // a.b_preferences.
        lateinit var packageName: String

        /** Name of the app's private preferences file. */
        val preferencesName: String
            get() = packageName + "_preferences"
    }
}
