package com.zenvozo.android.util;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Text forms of numbers and times shown in the app.
 */
public final class NumberFormat {

    private NumberFormat() {
    }

    /**
     * Formats a whole number with the device locale's grouping, e.g. 10000 as "10,000".
     */
    public static String format(int number) {
        // A new formatter on each call follows the current default locale and shares no state
        // between threads.
        return java.text.NumberFormat.getIntegerInstance(Locale.getDefault()).format(number);
    }

    /**
     * Short "time ago" text for a past moment: "just now", "5m ago", "3h ago", "2d ago",
     * "4w ago", "7mo ago" or "2y ago". A date in the future counts as "just now", and a missing
     * date (e.g. a server timestamp not yet written) gives an empty string.
     */
    public static String getTimeAgo(Date date) {
        if (date == null) {
            return "";
        }
        // Negative for future dates, which the first check turns into "just now".
        long diff = System.currentTimeMillis() - date.getTime();
        if (diff < TimeUnit.MINUTES.toMillis(1)) {
            return "just now";
        }
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
        if (minutes < 60) {
            return minutes + "m ago";
        }
        long hours = TimeUnit.MILLISECONDS.toHours(diff);
        if (hours < 24) {
            return hours + "h ago";
        }
        long days = TimeUnit.MILLISECONDS.toDays(diff);
        if (days < 7) {
            return days + "d ago";
        }
        // Weeks and months use whole-day division: 29 days is "4w ago", 31 days "1mo ago" and 364
        // days "12mo ago". Leap days are not counted in years.
        if (days < 30) {
            return (days / 7) + "w ago";
        }
        if (days < 365) {
            return (days / 30) + "mo ago";
        }
        return (days / 365) + "y ago";
    }
}
