/*
 * Stand-in for Google Play services' availability check (a sign-in service that can't be had
 * here): it answers that Play services are available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class c {
    private static final c INSTANCE = new c();

    /* Returns the instance. */
    public static c a() {
        return INSTANCE;
    }

    /* Returns the availability status: 0 means available. */
    public int a(Context context) {
        return 0;
    }

    /* Returns a dialog that resolves the error, or null when there is none. */
    public Dialog a(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
