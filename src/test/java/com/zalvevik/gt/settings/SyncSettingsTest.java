/*
 * Drives the sync checkbox on the misc settings screen. The setup grants GET_ACCOUNTS, adds one
 * account, opens the misc section and finds enableSync. The tests call onPreferenceChange directly
 * and then follow the dialogs it shows. After confirmation a background check runs in syncTask,
 * and its result decides the checkbox, its summary, the periodic sync under AUTHORITY and the
 * status screen. Other tests cover the period seek bar, a recoverable auth error, and handing the
 * running check to a recreated activity.
 */
package com.zalvevik.gt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.view.View;
import android.view.ViewGroup;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.zalvevik.link.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SyncSettingsTest {
    /**
     * The sync authority that periodic syncs and automatic sync are registered and queried under.
     */
    private static final String AUTHORITY = "com.zalvevik.sync.provider";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account("user@example.com", "com.google");
    private EmulatorSettings misc;
    private CheckBoxPreference sync;

    @Before
    public void openMisc() {
        // The account list can only be read with this permission, and the account dialogs depend
        // on that list.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(account);
        misc = EmulatorSettingsTest.open("misc");
        sync = (CheckBoxPreference) misc.preferenceScreen.findPreference("enableSync");
    }

    /** Taps the checkbox, confirms and waits for the sync check to end. */
    private void turnSyncOn() throws InterruptedException {
        // With the single account from the setup, the latest dialog is the one whose positive
        // button starts the check.
        misc.onPreferenceChange(sync, true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Polls for up to 500 × 10 ms, about five seconds. Each round idles the main looper so the
        // check's completion can run there and clear syncTask. The assertion below fails if the
        // check is still running.
        for (int i = 0; i < 500 && misc.syncTask != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(null, misc.syncTask);
    }

    @Test
    public void turningSyncOnAndOff() throws Exception {
        turnSyncOn();
        assertTrue(sync.isChecked());
        assertEquals("user@example.com", sync.getSummaryOn());
        // 7200 seconds is the default bar value of 2 hours, the same 2 the period summary shows in
        // syncPeriodFollowsTheBar.
        assertEquals(7200, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);
        // A successful check also opens the sync status screen.
        assertEquals(SyncStatusDialogActivity.class.getName(), shadowOf(misc).getNextStartedActivity().getComponent().getClassName());

        // Turning sync off undoes the registration: no periodic syncs remain and automatic sync is
        // off.
        misc.onPreferenceChange(sync, false);
        assertFalse(sync.isChecked());
        assertTrue(ContentResolver.getPeriodicSyncs(account, AUTHORITY).isEmpty());
        assertFalse(ContentResolver.getSyncAutomatically(account, AUTHORITY));
    }

    @Test
    public void accountsDecideTheDialog() {
        // With no accounts, asking to turn sync on shows a message instead of a chooser.
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        misc.onPreferenceChange(sync, true);
        assertEquals(app.getString(R.string.no_account_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        shadowOf(AccountManager.get(app)).addAccount(account);
        shadowOf(AccountManager.get(app)).addAccount(new Account("other@example.com", "com.google"));
        misc.onPreferenceChange(sync, true);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 is the second account added. Confirming stores its name as syncAccount and
        // goes on to the sync-on confirmation dialog.
        shadowOf(choose.getListView()).performItemClick(1);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("other@example.com", PreferenceManager.getDefaultSharedPreferences(app).getString("syncAccount", null));
        assertEquals(app.getString(R.string.confirm_sync_on_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void failedCheckShowsFailureAndRecoverableErrorStartsItsIntent() throws Exception {
        // The remote side is read from drive/<account> under the files directory.
        File remote = new File(app.getFilesDir(), "drive/user@example.com");
        remote.getParentFile().mkdirs();
        remote.createNewFile(); // a file stands where the app folder should be.
        turnSyncOn();
        // The failed check leaves the box unchecked, and the off summary names the account.
        assertFalse(sync.isChecked());
        assertEquals(app.getString(R.string.check_drive_permission_failed, "user@example.com"), sync.getSummaryOff());

        Intent resolve = new Intent("com.example.GRANT");
        // A recoverable auth error starts its own intent for a result. A RESULT_OK reply to that
        // request turns the checkbox on.
        misc.handleSyncResult(new UserRecoverableAuthIOException("not granted", resolve));
        Intent started = shadowOf(misc).getNextStartedActivityForResult().intent;
        assertEquals(resolve, started);
        shadowOf(misc).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(sync.isChecked());
    }

    @Test
    public void syncPeriodFollowsTheBar() {
        // Opens the syncSettings subscreen, which holds the syncPeriodic seek bar.
        EmulatorSettingsTest.click(misc, "syncSettings");
        SeekBarPreference period = (SeekBarPreference) misc.preferenceScreen.findPreference("syncPeriodic");
        assertEquals(app.getResources().getQuantityString(R.plurals.sync_periodic_label, 2, 2), period.getSummary());

        View row = period.getView(null, (ViewGroup) misc.findViewById(android.R.id.list));
        // The bar is the first child of the row's second child, so this depends on the
        // preference's row layout.
        SeekBar bar = (SeekBar) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0);
        // One DPAD_RIGHT step moves the bar from 2 to 3. The summary and the stored int both
        // follow.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(app.getResources().getQuantityString(R.plurals.sync_periodic_label, 3, 3), period.getSummary());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("syncPeriodic", 0));

        // With an account stored, the next step to 4 also registers a periodic sync of 4 × 3600 =
        // 14400 seconds.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("syncAccount", "user@example.com").commit();
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(4 * 3600, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);
    }

    @Test
    public void checkEndingWhileTheScreenRotatesReachesTheNewScreen() throws Exception {
        // A second controller on the same intent plays the activity that is rotated away.
        ActivityController<EmulatorSettings> rotating = Robolectric.buildActivity(EmulatorSettings.class, misc.getIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        EmulatorSettings old = rotating.get();
        old.onPreferenceChange(old.preferenceScreen.findPreference("enableSync"), true);
        old.onActivityResult(3, Activity.RESULT_OK, null); // Play services mended: the check starts.
        Bundle state = new Bundle();
        // State is saved before the task is handed over, as in a real configuration change, and
        // reused when the new activity is set up.
        rotating.pause().stop().saveInstanceState(state);
        // The retained instance is the running check task, which outlives the destroyed activity.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) old.onRetainNonConfigurationInstance();
        rotating.destroy();
        // The task is left to finish while no activity is attached. Its result must be waiting for
        // the new screen.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        ActivityController<EmulatorSettings> rotated = Robolectric.buildActivity(EmulatorSettings.class, misc.getIntent());
        // The finished task is given as the last non-configuration instance before setup. The new
        // activity reads the result when it is created and checks the box.
        shadowOf(rotated.get()).setLastNonConfigurationInstance(task);
        rotated.setup(state);
        assertTrue(((CheckBoxPreference) rotated.get().preferenceScreen.findPreference("enableSync")).isChecked());
    }
}
