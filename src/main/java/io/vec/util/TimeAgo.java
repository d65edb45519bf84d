package io.vec.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.zenmelix.shou.R;

/** Formats a past time relative to now: "just now", "5 min. ago", "2 days ago", ... */
public class TimeAgo {
    private final Context context;

    public TimeAgo(Context context) {
        this.context = context;
    }

    public CharSequence format(long millis) {
        long now = System.currentTimeMillis();
        // times in the future (a clock ahead of this one) count as now
        if (now - millis < DateUtils.MINUTE_IN_MILLIS) {
            return context.getString(R.string.time_ago_just_now);
        }
        return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE);
    }
}
