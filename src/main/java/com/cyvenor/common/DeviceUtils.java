/*
 * Reads device state from system services. The screen counts as visible when PowerManager reports
 * it interactive and KeyguardManager reports no lock. The app counts as foreground when
 * ActivityManager lists a process named exactly as the package with foreground importance.
 */
package com.cyvenor.common;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import java.util.List;

public final class DeviceUtils {

    /**
     * The screen is on and not behind the lock screen.
     */
    public static boolean isScreenVisible(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return power.isInteractive() && !keyguard.isKeyguardLocked();
    }

    /**
     * This app's process is the one in the foreground.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // A null list, or no process matching the package name, gives false.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The first process with that name decides; later entries are not checked.
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
