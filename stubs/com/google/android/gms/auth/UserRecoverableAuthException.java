/*
 * Stand-in for Google sign-in's user-recoverable error: getIntent() gives the Intent that resolves it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Extends Exception directly in this stub, unlike Play services, where it extends
 * GoogleAuthException.
 */
public class UserRecoverableAuthException extends Exception {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
