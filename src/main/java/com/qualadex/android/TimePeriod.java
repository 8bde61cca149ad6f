package com.qualadex.android;

import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ISO-8601 period such as "P7D", "P1W", "P1M" or "P1Y2M", counted in days (a month is 30
 * days, a year 365). Billing reports no trial as "", which is 0 days, as is anything unreadable.
 */
public class TimePeriod {

    private static final Pattern PERIOD = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");

    private final int mDays;

    private TimePeriod(int days) {
        mDays = days;
    }

    public static TimePeriod parse(@Nullable String period) {
        Debug.v("period: %s", period);
        Matcher matcher = PERIOD.matcher(period == null ? "" : period.trim().toUpperCase());
        if (!matcher.matches()) {
            return new TimePeriod(0);
        }
        return new TimePeriod(number(matcher.group(1)) * 365 + number(matcher.group(2)) * 30
                + number(matcher.group(3)) * 7 + number(matcher.group(4)));
    }

    private static int number(@Nullable String group) {
        return group == null ? 0 : Integer.parseInt(group);
    }

    public int getDays() {
        return mDays;
    }
}
