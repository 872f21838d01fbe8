/*
 * Maps integer codes to screens by declaration order, so 0 is SummaryScreen and 1 is
 * DetailsScreen.
 */
package com.prilavik.one.utils

enum class TargetScreen {

    SummaryScreen,

    DetailsScreen;

    companion object parser {
        fun parse(value: Int): TargetScreen {
            // Codes equal to or above the entry count log a warning and fall back to
            // SummaryScreen; for example, 2 gives SummaryScreen.
            return if (value < values().size) {
                values()[value]
            } else {
                AppLog.warn("Unrecognized value for TargetScreen. Needs to be smaller than " + values().size + ". Actual value was: " + value, tag = "TargetScreenEnum")
                SummaryScreen
            }
        }
    }

}
