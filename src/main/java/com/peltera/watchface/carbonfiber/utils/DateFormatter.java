package com.peltera.watchface.carbonfiber.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats today's date for the date complication: the day of week, then the date in the pattern
 * that dateFormat selects. With one line both go on it; with more, the day of week goes on the
 * first and the date on the second, and any further line is null.
 */
public class DateFormatter {

    /**
     * The date patterns that dateFormat indexes; 2, the default, is the one DrawWatchFace.initFormats
     * uses.
     */
    private static final String[] DATE_PATTERNS = {"MM/dd", "dd/MM", "MMM, d", "d MMM"};

    private final int dateLines;
    private final int dateFormat;
    private final boolean isAbrev;

    public DateFormatter(int dateLines, int dateFormat, boolean isAbrev) {
        this.dateLines = dateLines;
        this.dateFormat = dateFormat;
        this.isAbrev = isAbrev;
    }

    public String[] getDateStringArray() {
        Date today = new Date();
        String pattern = DATE_PATTERNS[dateFormat >= 0 && dateFormat < DATE_PATTERNS.length ? dateFormat : 2];
        String dayOfWeek = new SimpleDateFormat(isAbrev ? "EEE" : "EEEE", Locale.getDefault()).format(today);
        String dateText = new SimpleDateFormat(pattern, Locale.getDefault()).format(today);

        String[] dateStrings = new String[Math.max(dateLines, 1)];
        if (dateStrings.length == 1) {
            dateStrings[0] = dayOfWeek + " " + dateText;
        } else {
            dateStrings[0] = dayOfWeek;
            dateStrings[1] = dateText;
        }
        return dateStrings;
    }
}
