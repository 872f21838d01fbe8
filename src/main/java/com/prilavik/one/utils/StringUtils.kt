package com.prilavik.one.utils

import android.graphics.Typeface
import com.prilavik.one.data.FieldType
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Text checks, and the date and number forms used for showing and exchanging values. Format codes
 * follow the server's (.NET) ones: "d" short date, "D" long date, "t" short time, "T" long time,
 * "g" short date and time, "G" short date and long time, N/F/C/P for numbers; anything else is a
 * date pattern.
 */
object StringUtils {
    /**
     * The pattern has no fraction and no zone, so parseDate strips the fraction and adds a zone
     * pattern itself.
     */
    private const val ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"

    /** The form dates are stored and sent in, e.g. "2019-04-01T13:45:00". */
    @JvmField
    val isoFormat: DateFormat = SimpleDateFormat(ISO_PATTERN, Locale.US)

    /** The same form as isoFormat, made anew on each read so any thread may use it. */
    val dateFormat: DateFormat
        get() = SimpleDateFormat(ISO_PATTERN, Locale.US)

    /** Date and time with milliseconds and zone, as written in logs. */
    val dateTimeFormat: DateFormat
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US)

    /**
     * Each read returns the shared TextUtils instance, so no new typeface is created.
     */
    val emphasisTypeface: Typeface
        get() = TextUtils.OPEN_SANS_SEMIBOLD

    val defaultTypeface: Typeface
        get() = TextUtils.OPEN_SANS_REGULAR

    /**
     * A null or empty string gives false. "  " gives true here but false for isNotBlank.
     */
    @JvmStatic
    fun isNotEmpty(text: String?) = !text.isNullOrEmpty()

    @JvmStatic
    fun isNotBlank(text: String?) = !text.isNullOrBlank()

    /**
     * This is the same as isNotBlank: a null, empty or whitespace-only string has no text.
     */
    @JvmStatic
    fun hasText(text: String?) = isNotBlank(text)

    /** A word whose first character is a letter or digit, so it can give an initial. */
    @JvmStatic
    fun isValidWord(text: String?) = !text.isNullOrEmpty() && text[0].isLetterOrDigit()

    /** While the field has focus the number is shown plainly so it can be edited; else grouped. */
    @JvmStatic
    fun formatNumber(value: Double, hasFocus: Boolean): String =
        if (hasFocus) DecimalFormat("0.##", DecimalFormatSymbols(Locale.US)).format(value) else DecimalFormat("#,##0.##").format(value)

    /** Reads the stored ISO form (with or without fraction and zone), else the given display format. */
    @JvmStatic
    @JvmOverloads
    fun parseDate(text: String?, format: String? = null): Date? {
        // Null or blank input gives null without trying any format.
        if (text.isNullOrBlank()) return null
        // Neither ISO pattern reads milliseconds, so "2019-04-01T13:45:00.123+02:00" becomes
        // "2019-04-01T13:45:00+02:00".
        val iso = text.trim().replace(Regex("\\.\\d+"), "")
        // The zoned pattern comes first. DateFormat.parse ignores trailing text, so the plain
        // pattern would accept the zoned string, drop its offset and read it in the default time
        // zone.
        for (dateFormat in listOf(SimpleDateFormat("${ISO_PATTERN}XXX", Locale.US), SimpleDateFormat(ISO_PATTERN, Locale.US))) {
            try {
                return dateFormat.parse(iso)
            } catch (e: ParseException) {
            }
        }
        return try {
            // This parses the caller's original text, not the trimmed and stripped ISO string.
            displayFormat(format).parse(text)
        } catch (e: ParseException) {
            null
        }
    }

    /**
     * A null date gives an empty string rather than null.
     */
    @JvmStatic
    @JvmOverloads
    fun formatDate(date: Date?, format: String? = null): String = if (date == null) "" else displayFormat(format).format(date)

    /** Applies the format given after "|" in the field name, e.g. "{Due|d}" or "{Amount|N2}". */
    @JvmStatic
    fun formatValue(fieldName: String, text: String, type: FieldType): String {
        // Without a "|", the whole name minus a trailing "}" becomes the format.
        val format = fieldName.substringAfter("|").removeSuffix("}")
        return when (type) {
            FieldType.DateTime -> parseDate(text)?.let { formatDate(it, format) } ?: text
            // Text that is not a number, or a format letter other than N, F, C or P, returns the
            // text unchanged.
            FieldType.Int, FieldType.Long, FieldType.Double, FieldType.Decimal -> text.toBigDecimalOrNull()?.let { number ->
                val digits = format.drop(1).toIntOrNull()
                // The letter is case-insensitive and formatting uses the default locale. In a US
                // locale 1234.5 with "N2" gives "1,234.50", "F2" gives "1234.50", and 0.25 with
                // "P0" gives "25%".
                when (format.firstOrNull()?.uppercaseChar()) {
                    'N' -> NumberFormat.getNumberInstance()
                    'F' -> NumberFormat.getNumberInstance().apply { isGroupingUsed = false }
                    'C' -> NumberFormat.getCurrencyInstance()
                    'P' -> NumberFormat.getPercentInstance()
                    else -> null
                }?.apply {
                    // With no digit count, as in "N", the locale's default fraction digits apply.
                    if (digits != null) {
                        minimumFractionDigits = digits
                        maximumFractionDigits = digits
                    }
                }?.format(number)
            } ?: text
            else -> text
        }
    }

    private fun displayFormat(format: String?): DateFormat = when (format) {
        // Letters are case-sensitive here: "d" is a short date and "D" a long date.
        null, "", "d" -> DateFormat.getDateInstance(DateFormat.SHORT)
        "D" -> DateFormat.getDateInstance(DateFormat.LONG)
        "t" -> DateFormat.getTimeInstance(DateFormat.SHORT)
        "T" -> DateFormat.getTimeInstance(DateFormat.MEDIUM)
        "g" -> DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        "G" -> DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
        else -> try {
            // Custom patterns use the default locale, unlike the US-locale ISO forms. An invalid
            // pattern falls back to a short date.
            SimpleDateFormat(format, Locale.getDefault())
        } catch (e: IllegalArgumentException) {
            DateFormat.getDateInstance(DateFormat.SHORT)
        }
    }
}
