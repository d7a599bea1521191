/*
 * Turns a millisecond duration into clock-style text, and a date into the default locale's medium
 * date style.
 */
package com.syrovik.androidsdk.utils;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class DateTimeUtils {
    private DateTimeUtils() {
    }

    /**
     * A duration as m:ss, or h:mm:ss from an hour on.
     */
    @NonNull
    public static String formatDuration(long millis) {
        // The sub-second part is dropped. 59,999 ms gives 59 s, so "0:59". 3,725,000 ms gives 3725
        // s, which is hour 1, so "1:02:05".
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        long hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @NonNull
    public static String formatModifiedDate(@NonNull Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }
}
