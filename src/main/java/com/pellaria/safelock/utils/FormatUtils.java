/*
 * Turns raw values into display text and resource ids: unlock outcomes become a label and a lock
 * icon, epoch timestamps become relative or clock/date strings, durations become two-unit
 * breakdowns, and byte counts become scaled sizes. Every method is static and keeps no state.
 * Methods that read string resources need a Context: without one, the timestamp and status methods
 * return null and the duration and used-space methods return an empty string. Date and time
 * patterns come from string resources, so the output follows the app's localized resources.
 */
package com.pellaria.safelock.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.pellaria.safelock.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FormatUtils {

    /**
     * Maps the outcome of an unlock attempt to its localized label; a null context yields null.
     */
    public static String getStatusString(boolean isSuccessful, Context context) {
        if ( context != null ) {
            if ( isSuccessful ) {
                return context.getString(R.string.unlocked);
            } else {
                return context.getString(R.string.unlock_failed);
            }
        }
        return null;
    }

    /**
     * An open lock for success and a closed lock for failure; no Context is needed because only
     * resource ids are returned.
     */
    public static int getStatusIconId(boolean isSuccessful) {
        if ( isSuccessful ) {
            return R.drawable.ic_lock_open_black_24dp;
        } else {
            return R.drawable.ic_lock_black_24dp;
        }
    }

    /**
     * Formats a past timestamp relative to now. Under a minute it shows seconds, under an hour
     * minutes, and under three hours hours. Later within the same day it shows the clock time. A
     * day or older, or not in the past (a diff of zero or less), it shows a medium date. For
     * example, 150,000 ms ago divides to 2 and uses the minutes template.
     */
    public static String getTimeString(long time, Context context) {
        String time_string = null;
        if ( context != null ) {
            long time_now = System.currentTimeMillis();
            long diff = time_now - time;
            if ( diff > 0 && diff < DateUtils.MINUTE_IN_MILLIS ) {
                // The int casts are safe because diff is below one minute here; integer division
                // truncates, so 59,999 ms reports 59 seconds.
                int seconds = (int)diff / (int)DateUtils.SECOND_IN_MILLIS;
                time_string = context.getString(R.string.time_seconds_template, seconds);
            } else if ( diff > 0 && diff < DateUtils.HOUR_IN_MILLIS ) {
                int mins = (int)diff / (int)DateUtils.MINUTE_IN_MILLIS;
                time_string = context.getString(R.string.time_minutes_template, mins);
            } else if ( diff > 0 && diff < DateUtils.DAY_IN_MILLIS ) {
                int hours = (int)diff / (int)DateUtils.HOUR_IN_MILLIS;
                // Three hours or more switches from a count to the clock time.
                if ( hours < 3 ) {
                    time_string =  context.getString(R.string.time_hours_template, hours);
                } else {
                    String time_pattern = context.getString(R.string.short_time);
                    SimpleDateFormat sdf = new SimpleDateFormat(time_pattern);
                    time_string = sdf.format(new Date(time));
                }
            } else {
                String short_date_pattern = context.getString(R.string.medium_date);
                SimpleDateFormat sdf = new SimpleDateFormat(short_date_pattern);
                time_string = sdf.format(new Date(time));
            }
        }
        return time_string;
    }

    /**
     * Timestamps from local midnight today onward show only the clock time; earlier ones show the
     * time with the medium date on a second line. Midnight comes from zeroing the time fields of a
     * Calendar in the default time zone.
     */
    public static String getShortTimeString(long time, Context context) {
        String time_string = null;
        if ( context != null ) {
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long timeForDayInMillis = calendar.getTimeInMillis();
            long diff = time - timeForDayInMillis;
            if ( diff >= 0 ) {
                String time_pattern = context.getString(R.string.short_time);
                SimpleDateFormat sdf = new SimpleDateFormat(time_pattern);
                time_string = sdf.format(new Date(time));
            } else {
                String time_pattern = context.getString(R.string.short_time);
                String date_pattern = context.getString(R.string.medium_date);
                SimpleDateFormat sdf = new SimpleDateFormat(time_pattern + "\n" + date_pattern);
                time_string = sdf.format(new Date(time));
            }
        }
        return time_string;
    }

    /**
     * Keeps the two largest units and drops the rest. 90,061,000 ms is 1 day with 3,661,000 ms
     * left, so it reads 1 day and 1 hour and discards the minute and second. Negative input gives
     * the unknown-time string.
     */
    public static String getTimeStringForUsageTime(long timeInMilliseconds, Context context) {
        String time_string = "";
        if ( context != null ) {
            if ( timeInMilliseconds >= DateUtils.DAY_IN_MILLIS ) {
                int days = (int)(timeInMilliseconds / DateUtils.DAY_IN_MILLIS);
                long timeLeftInMillis = timeInMilliseconds - days * DateUtils.DAY_IN_MILLIS;
                int hours = (int)(timeLeftInMillis / DateUtils.HOUR_IN_MILLIS);
                time_string = context.getString(R.string.days_hours_template, days, hours);
            } else if ( timeInMilliseconds >= DateUtils.HOUR_IN_MILLIS ) {
                int hours = (int)(timeInMilliseconds / DateUtils.HOUR_IN_MILLIS);
                long timeLeftInMillis = timeInMilliseconds - hours * DateUtils.HOUR_IN_MILLIS;
                int mins = (int)(timeLeftInMillis / DateUtils.MINUTE_IN_MILLIS);
                time_string =  context.getString(R.string.hours_mins_template, hours, mins);
            } else if ( timeInMilliseconds >= DateUtils.MINUTE_IN_MILLIS ) {
                int mins = (int)(timeInMilliseconds / DateUtils.MINUTE_IN_MILLIS);
                long timeLeftInMillis = timeInMilliseconds - mins * DateUtils.MINUTE_IN_MILLIS;
                int secs = (int) (timeLeftInMillis / DateUtils.SECOND_IN_MILLIS);
                time_string =  context.getString(R.string.mins_secs_template, mins, secs);
            } else if ( timeInMilliseconds >= 0 ) {
                int secs = (int)(timeInMilliseconds / DateUtils.SECOND_IN_MILLIS);
                time_string =  context.getString(R.string.secs_template, secs);
            } else {
                time_string =  context.getString(R.string.unknown_time);
            }
        }
        return time_string;
    }

    public static String getUsedSpaceString(long bytes, Context context) {
        if ( context != null ) {
            return context.getString(R.string.used_space, humanReadableByteCount(bytes, false));
        }
        return "";
    }

    /**
     * Scales to the largest unit not exceeding the count, in base 1000 with SI prefixes or base
     * 1024 otherwise. The exponent is the floor of log base unit of bytes. So 1536 bytes in binary
     * mode gives exponent 1, prefix K and 1536 / 1024 = 1.5, printed as "1.5 KB". Counts below one
     * unit print as whole bytes.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        String res;
        if (bytes < unit) {
           res = bytes + " B";
        } else {
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            // The prefix strings start at kilo, hence exp-1; their six letters cover exponents 1
            // to 6, which spans every positive long.
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";
            // String.format uses the default locale, so the decimal separator may be a comma.
            res = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
        return res;
    }

}
