/*
 * Static helpers shared across the app: checking whether a service class is running, showing long
 * toasts, showing and hiding the soft keyboard, and scheduling the periodic cleanup service. None
 * keeps state between calls.
 */
package com.pellaria.safelock.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pellaria.safelock.service.CleanupService;

public class Utils {

    /**
     * Compares the fully qualified class name against every running service the system reports; a
     * null context gives false.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        if ( context != null ) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void showToast(int stringId, Context context) {
        if ( context != null ) {
            Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
        }
    }

    public static void hideSoftKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Focus is requested at once, but the keyboard is requested 300 ms later on the view's
     * handler, giving the view time to be attached and focused first.
     */
    public static void showSoftKeyboard(final Context context, final EditText editText) {
        if ( context != null && editText != null ) {
            editText.requestFocus();
            editText.postDelayed(new Runnable() {

                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(editText, 0);
                }

            }, 300);
        }
    }

    /**
     * Starts CleanupService now and then every twelve hours of wall-clock time; RTC alarms do not
     * wake the device, so a due alarm fires at the next wake. FLAG_CANCEL_CURRENT cancels any
     * existing PendingIntent with request code 201 and this intent before making a new one, so
     * repeat calls replace the schedule rather than adding another.
     */
    public static void setupAlarmManager(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            long currentTime = System.currentTimeMillis();
            int requestCode = 201;
            Intent cleanupService = new Intent(context, CleanupService.class);
            PendingIntent pi = PendingIntent.getService(context, requestCode, cleanupService,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            am.setRepeating(AlarmManager.RTC, currentTime, AlarmManager.INTERVAL_HALF_DAY, pi);
        }
    }

}
