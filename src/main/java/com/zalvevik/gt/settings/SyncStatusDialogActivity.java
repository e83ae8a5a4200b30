/*
 * Hosts SyncStatusDialog and finishes when the dialog reports dismissal through
 * SyncDialogListener.
 */
package com.zalvevik.gt.settings;

import android.app.Activity;
import android.os.Bundle;

import com.zalvevik.link.SyncStatusDialog;

/**
 * Shows the sync status dialog and finishes when it is dismissed.
 */
public class SyncStatusDialogActivity extends Activity implements SyncStatusDialog.SyncDialogListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the dialog itself, so it is added only the
        // first time.
        if (savedInstanceState == null) {
            new SyncStatusDialog().show(getFragmentManager(), "syncStatus");
        }
    }

    @Override
    public void onSyncDismissed() {
        finish();
    }
}
