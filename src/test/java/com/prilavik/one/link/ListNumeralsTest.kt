/*
 * Checks the ordered-list marker helpers: roman numerals come out in lower case, with 14 giving
 * xiv and 1999 giving mcmxcix. Alphabetic labels run to z at 26 and roll over to aa at 27. The
 * test also confirms that the app name resource resolves.
 */
package com.prilavik.one.link

import com.prilavik.one.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ListNumeralsTest {

    @Test
    fun orderedListMarkersCountInRomanAndAlphabeticNumerals() {
        assertEquals("xiv", RomanNumerals.toRoman(14))
        assertEquals("mcmxcix", RomanNumerals.toRoman(1999))
        assertEquals("z", AlphabeticNumerals.toAlphabeticLabel(26))
        assertEquals("aa", AlphabeticNumerals.toAlphabeticLabel(27))
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Prilavik One", context.getString(R.string.app_name))
    }
}
