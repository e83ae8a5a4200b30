/*
 * Stand-in for the Google API client's user-recoverable I/O error: d() gives the Intent that
 * resolves it.
 */
package com.google.a.a.b.a.a.b.a;

import android.content.Intent;

import java.io.IOException;

public class d extends IOException {
    private final Intent intent;

    public d(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent d() {
        return intent;
    }
}
