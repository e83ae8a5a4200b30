/*
 * Stand-in for Google Play services' availability check (a sign-in service that can't be had
 * here): it answers that Play services are available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /* Returns the instance. */
    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /* Returns the availability status: 0 means available. */
    public int isGooglePlayServicesAvailable(Context context) {
        // Always 0 (SUCCESS) in this stub, unlike Play services, which checks the device.
        return 0;
    }

    /* Returns a dialog that resolves the error, or null when there is none. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
