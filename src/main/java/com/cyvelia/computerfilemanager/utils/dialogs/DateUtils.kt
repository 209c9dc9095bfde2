/*
 * Formats epoch-millisecond timestamps as display strings and returns a fallback string when
 * formatting throws.
 */
package com.cyvelia.computerfilemanager.utils.dialogs

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Use this class to get a formatted dates.
 */
object DateUtils {

    fun formatDateTime(miliSecond: Long, mContext: Context?): String {
        try {
            // Uses the device locale and time zone; for example, 0 ms in UTC with an English
            // locale gives "01 January 1970, 00:00".
            val myFormat = SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale.getDefault())
            return myFormat.format(Date(miliSecond))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return "-"
    }

    /**
     * A null input gives an empty string. Month abbreviations are always English, for example "01
     * Jan 70".
     */
    fun formatShortDate(miliSecond: Long?): String {

        if (miliSecond == null) {
            return ""
        }

        try {
            val myFormat = SimpleDateFormat("dd MMM yy", Locale.ENGLISH)

            return myFormat.format(Date(miliSecond))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }
}
