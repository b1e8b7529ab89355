/*
 * Formats and parses the app's UTC timestamp strings and converts server timestamps into them.
 * convertServerDate matches the server text against SERVER_DATE, parses the date and time parts as
 * UTC through parseDate, then subtracts the zone offset and formats the result. Each format or
 * parse builds a fresh SimpleDateFormat, so no formatter state is shared between calls or threads.
 */
package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's one date form, "yyyy-MM-dd HH:mm:ss" in UTC, so stored strings sort in time order.
 */
public final class DateFormatter {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * The server's ISO-8601 form: date, 'T' or a space, time, an optional fraction and an
     * optional zone (Z, +hh:mm, +hhmm or +hh). Without a zone the time is taken as UTC.
     */
    private static final Pattern SERVER_DATE = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})[T ](\\d{2}:\\d{2}:\\d{2})(?:\\.\\d+)?(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    private DateFormatter() {
    }

    private static SimpleDateFormat createFormat() {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        format.setLenient(false);
        return format;
    }

    public static String format(Date date) {
        return createFormat().format(date);
    }

    /**
     * Null for a null or unreadable string.
     */
    public static Date parseDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        try {
            return createFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * "5 minutes ago" and the like, relative to now.
     */
    public static CharSequence getRelativeTimeSpan(long millis) {
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * The server's ISO-8601 time, e.g. "2016-05-18T10:20:30.123+02:00", in the app's form,
     * "2016-05-18 08:20:30". The fraction is dropped. Null for a null, empty or unreadable value.
     */
    public static String convertServerDate(String serverDate) {
        if (TextUtils.isEmpty(serverDate)) {
            return null;
        }
        Matcher matcher = SERVER_DATE.matcher(serverDate.trim());
        if (!matcher.matches()) {
            return null;
        }
        // Rebuilt with a space between the parts, so parseDate's pattern accepts it whether the
        // server used 'T' or a space.
        Date date = parseDate(matcher.group(1) + " " + matcher.group(2));
        if (date == null) {
            return null;
        }
        String zone = matcher.group(3);
        long offsetMillis = 0;
        // "-0530" gives digits "0530", 5 hours 30 minutes, an offset of -19,800,000 ms, and
        // subtracting that adds five and a half hours; "+05" gives 5 hours and 0 minutes. The
        // regex guarantees digits, so parseInt cannot fail here.
        if (zone != null && !"Z".equals(zone)) {
            String digits = zone.substring(1).replace(":", "");
            int hours = Integer.parseInt(digits.substring(0, 2));
            int minutes = digits.length() > 2 ? Integer.parseInt(digits.substring(2)) : 0;
            offsetMillis = (hours * 60L + minutes) * 60000L;
            if (zone.charAt(0) == '-') {
                offsetMillis = -offsetMillis;
            }
        }
        return format(new Date(date.getTime() - offsetMillis));
    }
}
