/*
 * Turns syncing on for one account of type com.google by enabling automatic sync and asking for a
 * run now, and turns it off for every such account. Holds the application context until release.
 */
package com.zalvevik.gt.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

/**
 * Asks the system for syncs of the authority "com.zalvevik.sync.provider" and cancels them.
 */
public class SyncManager {
    private static final String AUTHORITY = "com.zalvevik.sync.provider";
    private Context context;

    public SyncManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Asks for a sync of the account now; its periodic syncs run from then on.
     */
    public void requestSync(String accountName) {
        Account account = new Account(accountName, "com.google");
        // Automatic sync has to be on for the framework to run this account's syncs on its own.
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
        Bundle extras = new Bundle();
        // A manual, expedited request asks for a run now, ahead of the normal scheduling and
        // backoff.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, AUTHORITY, extras);
    }

    /**
     * Cancels running and pending syncs of every account and removes their periodic sync.
     */
    public void cancel() {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            ContentResolver.cancelSync(account, AUTHORITY);
            ContentResolver.setSyncAutomatically(account, AUTHORITY, false);
            // A periodic sync is removed only when these extras match the ones it was added with.
            ContentResolver.removePeriodicSync(account, AUTHORITY, Bundle.EMPTY);
        }
    }

    public void release() {
        // cancel needs the context, so it must not be called after this.
        context = null;
    }
}
