/*
 * Formats dates for display using the device's locale and its 12- or 24-hour setting.
 */
package com.wellaren.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.TimeZone;

public final class DateUtils {
    /**
     * The date and time in the device's date and time formats, read in the given time zone.
     */
    public static String formatDateTime(Context context, Date date, TimeZone timeZone) {
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        // Setting the zone on both formats makes the two halves agree. The result is the date
        // part, one space, then the time part.
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }
}
