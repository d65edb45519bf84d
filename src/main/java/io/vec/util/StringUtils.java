package io.vec.util;

import java.text.NumberFormat;
import java.util.Locale;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** True for null, empty, or only whitespace. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Grouped in the current locale, e.g. 1234567 gives "1,234,567". */
    public static String formatNumber(int number) {
        return NumberFormat.getIntegerInstance().format(number);
    }

    /** Short form for counts: 999 gives "999", 1234 gives "1.2K", 2500000 gives "2.5M". */
    public static String formatCount(int count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        if (count < 1000000) {
            return shorten(count / 1000.0) + "K";
        }
        if (count < 1000000000) {
            return shorten(count / 1000000.0) + "M";
        }
        return shorten(count / 1000000000.0) + "B";
    }

    // One decimal, dropped when it is zero (truncated, so 1999 stays "1.9K" rather than "2.0K").
    private static String shorten(double value) {
        double truncated = Math.floor(value * 10) / 10;
        if (truncated == Math.floor(truncated)) {
            return String.valueOf((long) truncated);
        }
        return String.format(Locale.US, "%.1f", truncated);
    }
}
