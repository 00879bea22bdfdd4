package com.pellaria.safelock.service;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Device administrator that hears of failed unlocks of the phone.
 */
public class DeviceAdminListener extends DeviceAdminReceiver {

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        // A receiver can't wait for the camera: WatchService records the attempt
        context.startService(new Intent(context, WatchService.class)
                .setAction(WatchService.ACTION_PASSWORD_FAILED));
    }
}
