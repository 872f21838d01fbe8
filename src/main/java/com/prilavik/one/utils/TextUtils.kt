package com.prilavik.one.utils

import android.graphics.Typeface
import java.util.Date

/**
 * The app's typefaces, taken from the system's sans-serif family, and text conversions.
 */
object TextUtils {
    /**
     * These are created once, on first use of this object. StringUtils hands out these same
     * instances. REGULAR and SOURCE_SANS_PRO_REGULAR are built the same way.
     */
    val OPEN_SANS_REGULAR: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    val OPEN_SANS_SEMIBOLD: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val OPEN_SANS_LIGHT: Typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
    val OPEN_SANS_BOLD: Typeface = Typeface.create("sans-serif", Typeface.BOLD)
    val SOURCE_SANS_PRO_REGULAR: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)

    /** Reads a date sent by the server; see StringUtils.parseDate. */
    fun toDate(text: String?): Date? = StringUtils.parseDate(text)
}
