package io.vec.util;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeUtils {

    // date and time, optional fraction of a second, optional zone ("Z" or an offset such as "+08:00")
    private static final Pattern ISO_8601 =
            Pattern.compile("(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(?:\\.(\\d+))?(Z|([+-])(\\d\\d):?(\\d\\d))?");

    /**
     * An ISO-8601 time as the server sends it, e.g. "2015-03-01T12:30:00Z" (or with a fraction
     * and an offset, "2015-03-01T12:30:00.250+08:00"), in epoch milliseconds. No zone means UTC.
     * Returns 0 when the text is no such time.
     */
    public static long parseDate(String iso) {
        if (iso == null) {
            return 0;
        }
        Matcher m = ISO_8601.matcher(iso.trim());
        if (!m.matches()) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long time;
        try {
            time = format.parse(m.group(1)).getTime();
        } catch (ParseException e) {
            return 0;
        }
        if (m.group(2) != null) {
            time += Integer.parseInt((m.group(2) + "00").substring(0, 3));
        }
        if (m.group(4) != null) {
            long offset = (Integer.parseInt(m.group(5)) * 60 + Integer.parseInt(m.group(6))) * 60000L;
            time -= "+".equals(m.group(4)) ? offset : -offset;
        }
        return time;
    }

    /** "MM:SS", or "H:MM:SS" from an hour on. */
    public static String formatSeconds(long seconds) {
        return DateUtils.formatElapsedTime(seconds);
    }

    public static String formatMillis(long millis) {
        return formatSeconds(millis / 1000);
    }

    /** Now as a file name part, e.g. "20150301_123000". */
    public static String currentFileTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
