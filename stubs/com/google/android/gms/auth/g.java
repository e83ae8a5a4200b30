/*
 * Stand-in for Google sign-in's user-recoverable error: a() gives the Intent that resolves it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class g extends Exception {
    private final Intent intent;

    public g(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent a() {
        return intent;
    }
}
