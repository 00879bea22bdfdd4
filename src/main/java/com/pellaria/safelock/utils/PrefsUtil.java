/*
 * Gives typed access to the app's default SharedPreferences. It covers the stored password, the
 * app-enabled and first-launch flags, the first-launch time, the premium flag, and two list
 * settings (watch mode and cleanup interval). The keys, defaults and allowed values of those list
 * settings come from string and array resources. Each method opens the default preferences itself
 * and returns a fixed fallback when the context is null. Writers use commit, which blocks until
 * the value is written, so a following read sees it.
 */
package com.pellaria.safelock.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.pellaria.safelock.R;

public class PrefsUtil {

    /**
     * Fixed key names; the watch, cleanup and premium settings are looked up through string
     * resources instead.
     */
    public static final String PREF_FIRST_LAUNCH = "prefFirstLaunch";
    public static final String PREF_FL_TIME = "prefFirstLaunchTime";
    public static final String PREF_APP_ENABLED = "prefAppEnabled";
    public static final String PREF_WATCH_SETTINGS = "prefWatchSetting";
    public static final String PREF_PASSWORD = "prefPassword";

    /**
     * Two days in milliseconds, 172,800,000.
     */
    public static final long TIME_TO_THINK = 2 * DateUtils.DAY_IN_MILLIS;

    public static void setPassword(String password, Context context) {
        if ( context != null ) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putString(PREF_PASSWORD, password).commit();
        }
    }

    /**
     * Null when no password has been stored or the context is null.
     */
    public static String getPassword(Context context) {
        if ( context != null ) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getString(PREF_PASSWORD, null);
        } else {
            return null;
        }
    }

    public static boolean isAppEnabled(Context context) {
        if ( context != null ) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getBoolean(PREF_APP_ENABLED, false);
        } else {
            return false;
        }
    }

    public static void setAppEnabled(Context context, boolean state) {
        if ( context != null ) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean(PREF_APP_ENABLED, state).commit();
        }
    }

    /**
     * True for the first and third entries of watch_settings_values, while isTrackFails is true
     * for the first and second. So the first entry turns on both kinds of tracking. The stored
     * value is read under the pref_watch_setting key, defaulting to watch_settings_default; a
     * value matching neither entry gives false.
     */
    public static boolean isTrackSuccess(Context context) {
        if ( context != null ) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String pref = prefs.getString(context.getString(R.string.pref_watch_setting),
                    context.getString(R.string.watch_settings_default));
            String[] values = context.getResources().getStringArray(R.array.watch_settings_values);
            // Requires the values array to hold at least three entries, otherwise the indexing
            // throws.
            if ( pref.equals( values[0] ) ) {
                return true;
            } else if ( pref.equals( values[2] ) ) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static boolean isTrackFails(Context context) {
        if ( context != null ) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String pref = prefs.getString(context.getString(R.string.pref_watch_setting),
                    context.getString(R.string.watch_settings_default));
            String[] values = context.getResources().getStringArray(R.array.watch_settings_values);
            if ( pref.equals( values[0] ) ) {
                return true;
            } else if ( pref.equals( values[1] ) ) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Defaults to true, so a fresh install or a null context counts as a first launch until
     * setFirstLaunch stores false.
     */
    public static boolean isFirstLaunch(Context context) {
        if ( context != null ) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getBoolean(PREF_FIRST_LAUNCH, true);
        } else {
            return true;
        }
    }

    public static void setFirstLaunch(Context context, boolean state) {
        if ( context != null ) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean(PREF_FIRST_LAUNCH, state).commit();
        }
    }

    /**
     * Maps the chosen cleanup setting to milliseconds. The first three of exactly four array
     * entries give 1, 3 and 5 days, e.g. 3 × 86,400,000 = 259,200,000, all within int range. The
     * fourth entry, an unknown value, an array of another length or a null context all give 0.
     */
    public static int getCleanUpInterval(Context context) {
        if ( context != null ) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String pref = prefs.getString(context.getString(R.string.pref_clean_setting),
                    context.getString(R.string.clean_settings_default));
            String[] read_vals = context.getResources().getStringArray(R.array.clean_settings_values );
            if ( read_vals != null && read_vals.length == 4 ) {
                if (pref.equals(read_vals[0])) {
                    return (int)DateUtils.DAY_IN_MILLIS;
                } else if (pref.equals(read_vals[1])) {
                    return 3 * (int)DateUtils.DAY_IN_MILLIS;
                } else if (pref.equals(read_vals[2])) {
                    return 5 * (int)DateUtils.DAY_IN_MILLIS;
                }
            }
        }
        return 0;
    }

    public static boolean hasPremium(Context context) {
        if ( context != null ) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getBoolean(context.getString(R.string.pref_premium), false);
        } else {
            return false;
        }
    }

    public static void setHasPremium(Context context, boolean state) {
        if ( context != null ) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean(context.getString(R.string.pref_premium), state).commit();
        }
    }

    /**
     * -1 means no first-launch time has been stored.
     */
    public static long getFLTime(Context context) {
        if ( context != null ) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getLong(PREF_FL_TIME, -1);
        } else {
            return -1;
        }
    }

    public static void setFLTime(Context context, long time) {
        if ( context != null ) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putLong(PREF_FL_TIME, time).commit();
        }
    }

}
