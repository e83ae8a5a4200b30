/*
 * Reads two hardware facts for the settings screens: whether the device can vibrate, and how much
 * multitouch its touchscreen reports, as a level from 0 to 2. Both are static helpers on a class
 * that is never instantiated.
 */
package com.zalvevik.gt.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;

/**
 * What the device's hardware offers.
 */
public final class DeviceCapabilities {
    /**
     * Private, so the helpers are only reached statically.
     */
    private DeviceCapabilities() {
    }

    /**
     * Checks whether the device can vibrate.
     *
     * @param vibrator    the vibrator service, may be {@code null}.
     */
    public static boolean hasVibrator(Vibrator vibrator) {
        // Vibrator.hasVibrator exists from API 11; older devices that have the service vibrate.
        return vibrator != null && (Build.VERSION.SDK_INT < 11 || vibrator.hasVibrator());
    }

    /**
     * Returns 2 for distinct or full multitouch, 1 for basic multitouch and 0 for none.
     */
    public static int getMultitouchLevel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // The distinct and jazzhand features are tested first, so a device that also reports plain
        // multitouch still gets 2 rather than 1.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND)) {
            return 2;
        }
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
            return 1;
        }
        return 0;
    }
}
