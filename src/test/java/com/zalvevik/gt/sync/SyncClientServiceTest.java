/*
 * Runs the sync adapter end to end and reads the progress that the status dialog shows. The setup
 * stores the account, creates the service, routes binds to its binder and opens the status screen,
 * which asks for one sync. runAdapter then calls onPerformSync directly. Each status message lands
 * on the main looper, and next runs exactly one task and returns the dialog text. The remote side
 * is the folder drive/<account> under the files directory.
 */
package com.zalvevik.gt.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.zalvevik.gt.settings.SyncStatusDialogActivity;
import com.zalvevik.link.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

/** The test plays the system's part: it binds the service and runs its sync adapter. */
@RunWith(RobolectricTestRunner.class)
public class SyncClientServiceTest {
    private static final String AUTHORITY = "com.zalvevik.sync.provider";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account("user@example.com", "com.google");
    private SyncClientService service;
    private AlertDialog dialog;

    @Before
    public void openStatusScreen() {
        // Stored before the service and screen start, so the sync request the screen makes is
        // counted for this account.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("syncAccount", account.name).commit();
        service = Robolectric.buildService(SyncClientService.class).create().get();
        // Any bind to SyncClientService gets this instance's binder, so the status screen talks to
        // the same service whose adapter the test runs.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SyncClientService.class), service.onBind(new Intent(app, SyncClientService.class)));
        Robolectric.buildActivity(SyncStatusDialogActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
    }

    private void runAdapter() {
        // Idles first so messages left from setup are handled. After that, next sees only the
        // adapter's own messages.
        shadowOf(Looper.getMainLooper()).idle();
        // Runs on the test thread with a null provider client. The progress messages queue on the
        // main looper until next handles them.
        service.syncAdapter.onPerformSync(account, new Bundle(), AUTHORITY, null, new SyncResult());
    }

    /** Handles the next message and returns what the dialog shows. */
    private String next() {
        // Runs one task rather than idling, so each status can be seen before the next one
        // replaces it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void write(File file, long time) throws Exception {
        file.getParentFile().mkdirs();
        // Creates an empty file. The times given are milliseconds.
        new FileOutputStream(file).close();
        file.setLastModified(time);
    }

    @Test
    public void syncShowsProgressAndMatchesBothSides() throws Exception {
        File saves = SyncClient.getSaveFolder(app);
        File drive = new File(app.getFilesDir(), "drive/" + account.name);
        // Two files exist only locally and one only remotely. The sync therefore downloads 1 and
        // uploads 2, giving completed(1, 2).
        write(new File(saves, "a.sav"), 1000000);
        write(new File(saves, "b.sav"), 2000000);
        write(new File(drive, "c.sav"), 3000000);

        runAdapter();
        assertEquals(app.getString(R.string.sync_status_retrieving_changes), next());
        assertEquals(app.getString(R.string.sync_status_downloading_file, "c.sav"), next());
        // The two uploads may arrive in either order, so they are compared as a set.
        assertEquals(new HashSet<String>(Arrays.asList(app.getString(R.string.sync_status_uploading_file, "a.sav"),
                app.getString(R.string.sync_status_uploading_file, "b.sav"))), new HashSet<String>(Arrays.asList(next(), next())));
        String completed = app.getString(R.string.sync_status_completed, 1, 2);
        assertEquals(completed, next());

        String[] local = saves.list(), remote = drive.list();
        Arrays.sort(local);
        Arrays.sort(remote);
        assertEquals(Arrays.asList("a.sav", "b.sav", "c.sav"), Arrays.asList(local));
        assertEquals(Arrays.asList(local), Arrays.asList(remote));
        for (String name : local) {
            // Each matched pair ends with the same modification time on both sides.
            assertEquals(new File(drive, name).lastModified(), new File(saves, name).lastModified());
        }

        runAdapter(); // nothing moves: the counts stay.
        // Skips the retrieving-changes message of the second run.
        next();
        assertEquals(completed, next());
    }

    @Test
    public void unusableRemoteFailsAndTryAgainAsksForAnotherSync() throws Exception {
        // A file at the account's remote path makes the remote unusable, so the sync fails.
        write(new File(app.getFilesDir(), "drive/" + account.name), 0);
        runAdapter();
        assertEquals(app.getString(R.string.sync_status_failed), next());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

        // The neutral button asks for another sync, so the request count goes from 1 to 2 and the
        // dialog shows the starting message.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(2, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
        assertEquals(app.getString(R.string.sync_status_starting), next());
    }
}
