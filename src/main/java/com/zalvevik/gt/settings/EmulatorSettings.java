/*
 * Runs the emulator's settings screen, building each preference section from XML and registering
 * this activity as the click and change listener for the entries that need code. Before API 11 the
 * section comes from the intent action and is built in onCreate; from API 11 headers and the
 * nested fragments build sections and call back into the same setup methods. Turning sync on goes
 * through several steps: a GET_ACCOUNTS permission check, account dialogs, a confirmation, a Play
 * services check, then a background SyncTask whose result either enables sync or launches a
 * recovery activity. The task survives configuration changes by being detached and handed to the
 * next instance, and the preferenceScreen field always holds whichever section was built last.
 */
package com.zalvevik.gt.settings;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.zalvevik.link.FileBrowserActivity;
import com.zalvevik.link.R;
import com.zalvevik.gt.device.DeviceCapabilities;
import com.zalvevik.gt.sync.SyncClient;
import com.zalvevik.gt.sync.SyncManager;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * A collection of settings.
 */
public class EmulatorSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_NO_ACCOUNT = 1;
    private static final int DIALOG_CHOOSE_ACCOUNT = 2;
    private static final int DIALOG_CONFIRM_SYNC_ON = 3;
    /**
     * Request codes for startActivityForResult, handled in onActivityResult.
     */
    private static final int REQUEST_BIOS_FILE = 1;
    private static final int REQUEST_DRIVE_PERMISSION = 2;
    private static final int REQUEST_PLAY_SERVICES = 3;
    /**
     * Shares the value 1 with REQUEST_BIOS_FILE, but the two cannot be confused because this one
     * only comes back through onRequestPermissionsResult, a separate callback from
     * onActivityResult.
     */
    private static final int REQUEST_SYNC_PERMISSION = 1;
    /**
     * Created on first use by startSync or stopSync and released in onDestroy.
     */
    private SyncManager syncManager;
    /**
     * The "enableSync" checkbox, assigned only in setupMiscPreferences; the sync flow methods
     * dereference it and so rely on the misc section having been built.
     */
    CheckBoxPreference syncPreference;
    /**
     * Root of the section built last, set either by the legacy branch of onCreate or by a
     * fragment; onActivityResult looks up "biosFile" in it.
     */
    PreferenceGroup preferenceScreen;
    SharedPreferences preferences;
    /**
     * Non-null from the start of a Drive check until handleSyncResult clears it, including while
     * the result is waiting for an activity to attach.
     */
    SyncTask syncTask;

    /**
     * Runs SyncClient for one account on a worker thread and turns any exception into the task
     * result, with null meaning success. The activity reference may be null between instances, so
     * the result is also kept in a field for attach to replay.
     */
    private static class SyncTask extends AsyncTask<String, Void, Exception> {
        private final Context context;
        private EmulatorSettings activity;
        /**
         * Last result recorded by deliverResult, replayed by attach once the task has finished.
         */
        private Exception error;

        SyncTask(Context context) {
            // The background work reads this, not the activity, which recreation detaches.
            this.context = context.getApplicationContext();
        }

        @Override
        protected Exception doInBackground(String... params) {
            // Runs on the AsyncTask worker thread, so it only uses the application context.
            return runSync(params);
        }

        @Override
        protected void onPostExecute(Exception error) {
            // Runs on the main thread, where calling into the activity's preferences is allowed.
            deliverResult(error);
        }

        /**
         * Passing null detaches the task during recreation. If the task finished while detached,
         * the stored error is delivered to the new activity at once, because onPostExecute has
         * already run and will not run again.
         */
        public void attach(EmulatorSettings activity) {
            this.activity = activity;
            if (getStatus() == Status.FINISHED && activity != null) {
                activity.handleSyncResult(error);
            }
        }
        
        /**
         * params[0] is the account name saved under "syncAccount". Every exception is caught and
         * returned, so failures reach handleSyncResult as values instead of being thrown on the
         * worker thread.
         */
        protected Exception runSync(String... params) {
            try {
                String account = params[0];
                SyncClient.create(context).setAccount(account).run();
                return null;
                
            } catch (Exception e) {
                return e;
            }
        }

        /**
         * The error is stored even when no activity is attached, so a later attach can still hand
         * it over.
         */
        protected void deliverResult(Exception error) {
            this.error = error;
            if (activity != null) {
                activity.handleSyncResult(error);
            }
        }
    }
    
    /**
     * Creates an intent that opens the settings screen.
     *
     * @param context    the base context.
     * @param section    the name of a preference section, may be {@code null}.
     */
    public static Intent createIntent(Context context, String section) {
        // With a null section the intent opens the root screen: legacy preferences or headers,
        // depending on the API level.
        Intent intent = new Intent(context, EmulatorSettings.class);
        if (section != null) {
            // Before API 11 the section travels as the intent action, which the legacy branch of
            // onCreate reads, so createIntent(ctx, "video") loads settings_video. From API 11 it
            // opens SettingsFragment with no headers and passes the section in the "settings"
            // argument; SettingsFragment only builds video, audio, input, misc and advanced.
            if (Build.VERSION.SDK_INT < 11) {
                intent.setAction(section);
            } else {
                intent.putExtra(EXTRA_NO_HEADERS, true);
                intent.putExtra(EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName());
                
                Bundle args = new Bundle();
                args.putString("settings", section);
                intent.putExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
            }
        }
        return intent;
    }
    
    /**
     * Checks whether the device is a Sony Ericsson R800.
     *
     * @return {@code true} if it is, {@code false} otherwise.
     */
    public static boolean isSonyEricssonR800() {
        // Joins manufacturer and device as "manufacturer - device" and compares by prefix, so a
        // device string that has more characters after "R800" also matches.
        return (Build.MANUFACTURER + " - " + Build.DEVICE).startsWith("Sony Ericsson - R800");
    }

    /**
     * Maps a stored orientation string to an ActivityInfo constant; null or any unlisted value
     * gives SCREEN_ORIENTATION_UNSPECIFIED.
     */
    @SuppressLint("InlinedApi")
    public static int parseOrientation(String value) {
        if ("sensor".equals(value)) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
        if ("landscape".equals(value)) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        if ("portrait".equals(value)) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        if ("reverse_landscape".equals(value)) {
            // REVERSE_LANDSCAPE exists only from API 9, so older devices get plain landscape.
            return Build.VERSION.SDK_INT < 9 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * Drops the last character before parsing, so "1.5x" gives 1.5; null, empty, or unparsable
     * values such as "x" (which leaves "") fall back to 8.
     */
    public static float parseScale(String value) {
        if (value != null && value.length() > 0) {
            try {
                return Float.parseFloat(value.substring(0, value.length() - 1));
            } catch (NumberFormatException e) {
                // invalid value
            }
        }
        return 8;
    }

    /**
     * Parses the whole string as an integer, so "22050" gives 22050; null or a non-numeric value
     * gives 44100.
     */
    public static int parseSampleRate(String value) {
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // invalid value
            }
        }
        return 44100;
    }

    /**
     * False until the sync checkbox has been stored as checked.
     */
    public static boolean isSyncEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("enableSync", false);
    }

    /**
     * Wraps the stored account name with the "com.google" account type used throughout the sync
     * code.
     */
    public static Account getSyncAccount(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String name = preferences.getString("syncAccount", null);
        // Null until an account has been stored.
        return name == null ? null : new Account(name, "com.google");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A task retained across recreation is taken first, so setupMiscPreferences, which runs
        // while the screen is built, sees it and shows the checking state.
        Object retained = getLastNonConfigurationInstance();
        if (retained instanceof SyncTask) {
            this.syncTask = (SyncTask)retained;
        }
        
        // Assigned before super.onCreate, because restored fragments can run the setup methods,
        // which read preferences, while the activity is still being created.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);
        
        // Legacy path: the intent action picks the section XML and its setup method; the root
        // screen is used when there is no action.
        if (Build.VERSION.SDK_INT < 11) {
            // lower than 3.0
            String section = getIntent().getAction();
            if (section == null) {
                // root settings screen
                addPreferencesFromResource(R.xml.preference_headers_legacy);
                
                // The root screen has code only for the about entry; it shows DIALOG_ABOUT through
                // onPreferenceClick.
                Preference appAbout = findPreference("appAbout");
                appAbout.setOnPreferenceClickListener(this);
                
            } else if ("video".equals(section)) {
                addPreferencesFromResource(R.xml.settings_video);
                setupVideoPreferences(getPreferenceScreen());

            } else if ("audio".equals(section)) {
                addPreferencesFromResource(R.xml.settings_audio);
                setupAudioPreferences(getPreferenceScreen());

            } else if ("input".equals(section)) {
                addPreferencesFromResource(R.xml.settings_input);
                setupInputPreferences(getPreferenceScreen());
                
            } else if ("vkeypad".equals(section)) {
                addPreferencesFromResource(R.xml.settings_vkeypad);
                setupVKeypadPreferences(getPreferenceScreen());

            } else if ("cartfeatures".equals(section)) {
                addPreferencesFromResource(R.xml.settings_cartfeatures);
                setupCartFeaturesPreferences(getPreferenceScreen());
                
            } else if ("misc".equals(section)) {
                addPreferencesFromResource(R.xml.settings_misc);
                setupMiscPreferences(getPreferenceScreen());
             
            } else if ("sync".equals(section)) {
                addPreferencesFromResource(R.xml.settings_sync);
                setupSyncPreferences(getPreferenceScreen());

            } else if ("advanced".equals(section)) {
                addPreferencesFromResource(R.xml.settings_advanced);
                setupAdvancedPreferences(getPreferenceScreen());

            } else {
                // unknown section
                finish();
                // Returns early so an unknown section neither sets preferenceScreen nor reattaches
                // a task.
                return;
            }
            
            // Fragments set this field themselves on API 11 and later, so it is only assigned here
            // for the legacy path.
            preferenceScreen = getPreferenceScreen();
        }
        if (syncTask != null) {
            // Attached once the screen is built, as a task that finished meanwhile hands its
            // result over at once.
            syncTask.attach(this);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaches the task from the activity being destroyed, so a result arriving before the
        // next instance attaches is stored instead of delivered to a dead screen.
        if (syncTask != null) {
            syncTask.attach(null);
            return syncTask;
        } else {
            // With no task in flight, nothing is handed to the next instance.
            return super.onRetainNonConfigurationInstance();
        }
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        try {
            // Calls loadHeadersFromResource through reflection, and any failure is only printed,
            // so the header list stays as it was passed in.
            Method method = getClass().getMethod("loadHeadersFromResource", new Class[]{Integer.TYPE, List.class});
            method.invoke(this, new Object[]{Integer.valueOf(R.xml.preference_headers), target});
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the SyncManager created by startSync or stopSync; leaving the field null lets a
        // later call create a new one.
        super.onDestroy();
        
        if (syncManager != null) {
            syncManager.release();
            syncManager = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ABOUT:
                // The neutral button opens the privacy policy page in a browser through an
                // ACTION_VIEW intent.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.app_about_title)
                        .setMessage(R.string.app_about)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNeutralButton(R.string.privacy_policy, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://homepage.example/#privacy-policy")));
                            }
                        })
                        .create();

            case DIALOG_NO_ACCOUNT:
                return new AlertDialog
                        .Builder(this)
                        .setTitle(R.string.no_account_title)
                        .setMessage(R.string.no_account_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                
            case DIALOG_CHOOSE_ACCOUNT:
                // Preselects the stored account if it is among the device's Google accounts;
                // otherwise the first entry is selected.
                String currentAccount = preferences.getString("syncAccount", null);
                
                AccountManager accountManager = AccountManager.get(this);
                Account[] accounts = accountManager.getAccountsByType("com.google");
                final String[] names = new String[accounts.length];
                int selected = 0;
                for (int i = 0; i < accounts.length; i++) {
                    names[i] = accounts[i].name;
                    if (names[i].equals(currentAccount)) {
                        selected = i;
                    }
                }
                
                return new AlertDialog
                        .Builder(this)
                        .setTitle(R.string.choose_account_title)
                        .setSingleChoiceItems(names, selected, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reads the checked row from the dialog's list, since no item
                                // listener is set on the choices. The chosen name is saved before
                                // the confirmation dialog opens, because later steps read it from
                                // preferences.
                                AlertDialog alertDialog = (AlertDialog)dialog;
                                int position = alertDialog.getListView().getCheckedItemPosition();
                                preferences
                                    .edit()
                                    .putString("syncAccount", names[position])
                                    .apply();
                                
                                dialog.dismiss();
                                showDialog(DIALOG_CONFIRM_SYNC_ON);
                            }
                        })
                        .create();
                
            case DIALOG_CONFIRM_SYNC_ON:
                return new AlertDialog
                        .Builder(this)
                        .setTitle(R.string.confirm_sync_on_title)
                        .setMessage(getString(R.string.confirm_sync_on_message, "MyBoy"))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming starts the Play services check; the Drive check only
                                // runs after it passes.
                                checkPlayServices();
                            }
                        })
                        .create();
                
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_BIOS_FILE:
                if (resultCode == RESULT_OK) {
                    // commit writes synchronously, so the summary read back on the next line
                    // already shows the new path. The lookup uses preferenceScreen, which is
                    // expected to be the advanced section that started the picker.
                    preferences
                        .edit()
                        .putString("biosFile", data.getData().getPath())
                        .commit();
                    
                    Preference preference = preferenceScreen.findPreference("biosFile");
                    preference.setSummary(preferences.getString("biosFile", null));
                }
                break;
                
            // The user came back from the recovery intent started in handleSyncResult: OK enables
            // sync, anything else shows the failure summary.
            case REQUEST_DRIVE_PERMISSION:
                if (resultCode == RESULT_OK) {
                    enableSync();
                } else {
                    showSyncFailure();
                }
                break;
                
            case REQUEST_PLAY_SERVICES:
                // After Play services have been fixed, the check runs again; a cancelled
                // resolution leaves sync off.
                if (resultCode == RESULT_OK) {
                    checkPlayServices();
                }
                break;
                
            default:
                break;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SYNC_PERMISSION:
                // onPreferenceChange returned false, so the checkbox still shows its old state;
                // the requested change is its inverse. For example, an unchecked box with
                // permission granted leads to setSyncEnabled(true). A denied or empty result
                // changes nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSyncEnabled(!syncPreference.isChecked());
                }
                break;
        }
    }

    /**
     * Called when user changes a setting. The sync switch is never updated
     * here; it is turned on only after the account has been confirmed.
     * Changing the sync period reschedules the periodic sync.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if ("enableSync".equals(key)) {
            // GET_ACCOUNTS is a runtime permission from API 23, so it is requested first; the
            // toggle resumes in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_SYNC_PERMISSION);
            } else {
                setSyncEnabled((Boolean)newValue);
            }
            // Returning false keeps the checkbox unchanged; it is checked later by enableSync or
            // cleared by setSyncEnabled(false).
            return false;
            
        } else if ("syncPeriodic".equals(key)) {
            // The value is a number of hours; 0 turns the periodic sync off in setPeriodicSync.
            int value = (Integer)newValue;
            preference.setSummary(getPeriodicSummary(value));
            Account account = getSyncAccount(this);
            // Without an account the value is only stored; startSync schedules it later.
            if (account != null) {
                setPeriodicSync(account, value);
            }
        }
        return true;
    }

    /**
     * Called when user clicks a preference that opens another screen,
     * a dialog or the input method picker.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Before API 11, nested sections such as vkeypad, cartfeatures and sync open by starting
        // this activity again with the section as the action.
        String key = preference.getKey();
        if ("biosFile".equals(key)) {
            pickBiosFile();
            
        } else if ("resetAdvancedSettings".equals(key)) {
            restoreAdvancedDefaults();
            
        } else if ("appAbout".equals(key)) {
            showDialog(DIALOG_ABOUT);
            
        } else if ("keyMappings".equals(key)) {
            openKeyMappings();
            
        } else if ("vkeypad".equals(key)) {
            Intent intent = new Intent(this, EmulatorSettings.class).setAction("vkeypad");
            startActivity(intent);
            
        } else if ("cartfeatures".equals(key)) {
            Intent intent = new Intent(this, EmulatorSettings.class).setAction("cartfeatures");
            startActivity(intent);

        } else if ("screenSize".equals(key) || "controlsLayout".equals(key)) {
            openLayoutEditor();

        } else if ("selectInputMethod".equals(key)) {
            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker();

        } else if ("syncSettings".equals(key)) {
            Intent intent = new Intent(this, EmulatorSettings.class).setAction("sync");
            startActivity(intent);
        }
        return true;
    }

    /**
     * Called by {@link SyncTask} when the Drive permission check has
     * finished. If the error can be resolved by the user, starts the
     * activity that resolves it.
     *
     * @param error    the synchronization error.
     */
    void handleSyncResult(Exception error) {
        // Cleared first so that a later startSyncCheck can create a new task.
        syncTask = null;

        if (error == null) {
            enableSync();
            return;
        }

        // Only the two auth exception types carry a recovery intent; any other error goes straight
        // to showSyncFailure.
        Intent intent = null;
        if (error instanceof UserRecoverableAuthException) {
            intent = ((UserRecoverableAuthException)error).getIntent();
        }
        // Checked after UserRecoverableAuthException, so if an error matches both, the intent from
        // UserRecoverableAuthIOException is used.
        if (error instanceof UserRecoverableAuthIOException) {
            intent = ((UserRecoverableAuthIOException)error).getIntent();
        }
        if (intent == null) {
            // failed to resolve
            showSyncFailure();
            return;
        }
        
        // The result comes back to onActivityResult under REQUEST_DRIVE_PERMISSION.
        startActivityForResult(intent, REQUEST_DRIVE_PERMISSION);
    }

    private void checkPlayServices() {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int result = googleApi.isGooglePlayServicesAvailable(this);
        // 0 is ConnectionResult.SUCCESS. Any other code shows Google's error dialog, whose
        // resolution returns under REQUEST_PLAY_SERVICES; when no dialog exists for the code,
        // nothing happens and sync stays off.
        if (result == 0) {
            startSyncCheck();
        } else {
            Dialog errorDialog = googleApi.getErrorDialog(this, result, REQUEST_PLAY_SERVICES);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
    }

    private void startSyncCheck() {
        // Disables the checkbox while the check runs so the user cannot toggle it again.
        syncPreference.setSummaryOff(R.string.checking_drive_permission);
        syncPreference.setEnabled(false);
        
        // A check already in flight is reused instead of starting a second one; the task is
        // attached before execute so its result has somewhere to go.
        if (syncTask == null) {
            syncTask = new SyncTask(this);
            syncTask.attach(this);
            syncTask.execute(preferences.getString("syncAccount", null));
        }
    }
    
    /**
     * The stored account becomes the checked summary, and the unchecked summary is reset from the
     * checking message back to the normal text.
     */
    private void enableSync() {
        String account = preferences.getString("syncAccount", null);
        syncPreference.setSummaryOn(account);
        syncPreference.setSummaryOff(R.string.enable_sync_summary);
        syncPreference.setChecked(true);
        syncPreference.setEnabled(true);
        
        startSync(account);
    }

    /**
     * Re-enables the checkbox but leaves it unchecked, with a summary naming the account that
     * failed.
     */
    private void showSyncFailure() {
        String account = preferences.getString("syncAccount", null);
        syncPreference.setSummaryOff(getString(R.string.check_drive_permission_failed, account));
        syncPreference.setEnabled(true);
    }
    
    void setupVideoPreferences(PreferenceGroup preferenceGroup) {
        Preference screenSize = preferenceGroup.findPreference("screenSize");
        screenSize.setOnPreferenceClickListener(this);
        
        // The shader entry is removed below API 9.
        if (Build.VERSION.SDK_INT < 9) {
            preferenceGroup.removePreference(preferenceGroup.findPreference("shader"));
        }
    }

    void setupAudioPreferences(PreferenceGroup preferenceScreen) {
    }

    void setupInputPreferences(PreferenceGroup preferenceScreen) {
        // The summary reports the device's multitouch level from getMultitouchSummary.
        Preference enableVKeypad = preferenceScreen.findPreference("enableVKeypad");
        enableVKeypad.setSummary(getMultitouchSummary());
        
        Preference keyProfiles = preferenceScreen.findPreference("keyMappingProfiles");
        keyProfiles.setIntent(new Intent(this, KeyProfilesActivity.class));
        
        Preference keyMappings = preferenceScreen.findPreference("keyMappings");
        keyMappings.setOnPreferenceClickListener(this);
        
        Preference selectInputMethod = preferenceScreen.findPreference("selectInputMethod");
        selectInputMethod.setOnPreferenceClickListener(this);
        
        // Only needed for the legacy nested screens; onPreferenceClick opens them as new instances
        // of this activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Preference vkeypad = preferenceScreen.findPreference("vkeypad");
            vkeypad.setOnPreferenceClickListener(this);

            Preference cartFeatures = preferenceScreen.findPreference("cartfeatures");
            cartFeatures.setOnPreferenceClickListener(this);
        }
    }

    void setupVKeypadPreferences(PreferenceGroup preferenceScreen) {
        Preference controlsLayout = preferenceScreen.findPreference("controlsLayout");
        controlsLayout.setOnPreferenceClickListener(this);
        
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        // Vibration settings are disabled, not removed, when the device has no vibrator.
        if (!DeviceCapabilities.hasVibrator(vibrator)) {
            preferenceScreen.findPreference("enableVibrator").setEnabled(false);
        }
    }

    void setupCartFeaturesPreferences(PreferenceGroup preferenceScreen) {
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        if (!DeviceCapabilities.hasVibrator(vibrator)) {
            preferenceScreen.findPreference("enableRumble").setEnabled(false);
        }
    }

    void setupMiscPreferences(PreferenceGroup preferenceScreen) {
        // Besides the other code in this section, this is the only place syncPreference is
        // assigned.
        syncPreference = (CheckBoxPreference)preferenceScreen.findPreference("enableSync");
        syncPreference.setSummaryOn(preferences.getString("syncAccount", null));
        // A retained task is still checking, so the screen rebuilt after recreation shows the same
        // disabled "checking" state.
        if (syncTask != null) {
            syncPreference.setSummaryOff(R.string.checking_drive_permission);
            syncPreference.setEnabled(false);
        }
        syncPreference.setOnPreferenceChangeListener(this);
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Preference syncSettings = preferenceScreen.findPreference("syncSettings");
            syncSettings.setOnPreferenceClickListener(this);
        }
        
        // Immersive full screen is removed below API 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // immersive full screen needs API level 19
            preferenceScreen.removePreference(preferenceScreen.findPreference("fullScreenImmersive"));
        }
    }

    void setupSyncPreferences(PreferenceGroup preferenceScreen) {
        // 2 is the default period in hours; the same default is used in startSync.
        int periodicValue = preferences.getInt("syncPeriodic", 2);
        
        SeekBarPreference syncPeriodic = (SeekBarPreference)preferenceScreen.findPreference("syncPeriodic");
        syncPeriodic.setOnPreferenceChangeListener(this);
        syncPeriodic.setSummary(getPeriodicSummary(periodicValue));
        // The formatter reuses the summary text so the seek bar label and the summary read the
        // same way.
        syncPeriodic.setValueFormatter(new SeekBarPreference.ValueFormatter() {
            @Override
            public String format(int value) {
                return getPeriodicSummary(value);
            }
        });
    }

    void setupAdvancedPreferences(PreferenceGroup preferenceScreen) {
        Preference biosFile = preferenceScreen.findPreference("biosFile");
        biosFile.setSummary(preferences.getString("biosFile", null));
        biosFile.setOnPreferenceClickListener(this);
        
        Preference reset = preferenceScreen.findPreference("resetAdvancedSettings");
        reset.setOnPreferenceClickListener(this);
    }

    private String getPeriodicSummary(int value) {
        // 0 shows the "disabled" string; any other value picks the plural form for that count and
        // formats it with the same number, for example 2 gives the "2 hours" style form of
        // sync_periodic_label.
        return value == 0 ? getString(R.string.sync_periodic_disabled) : getResources().getQuantityString(R.plurals.sync_periodic_label, value, value);
    }
    
    /**
     * Hours are converted to seconds, so 2 becomes 7200. Both calls use Bundle.EMPTY, because
     * ContentResolver matches periodic syncs by account, authority and extras, so removal finds
     * the sync that was added.
     */
    private static void setPeriodicSync(Account account, int intervalHours) {
        String authority = "com.zalvevik.sync.provider";
        if (intervalHours == 0) {
            ContentResolver.removePeriodicSync(account, authority, Bundle.EMPTY);
        } else {
            ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, intervalHours * 60 * 60);
        }
    }
    
    /**
     * Opens the file browser to pick a BIOS file.
     */
    void pickBiosFile() {
        // The browser is given a title and the BIOS file filters; when a path is already stored it
        // is passed as the intent data.
        Intent intent = new Intent(this, FileBrowserActivity.class);
        intent.putExtra("title", getString(R.string.select_bios));
        intent.putExtra("filters", getResources().getStringArray(R.array.gba_bios_filters));
        
        String biosPath = preferences.getString("biosFile", null);
        if (biosPath != null) {
            intent.setData(Uri.parse(biosPath));
        }
        startActivityForResult(intent, REQUEST_BIOS_FILE);
    }

    /**
     * Resets advanced settings to default values.
     */
    void restoreAdvancedDefaults() {
        ((ListPreference)preferenceScreen.findPreference("cpuCore")).setValue("auto");
        ((CheckBoxPreference)preferenceScreen.findPreference("useBios")).setChecked(false);
        ((CheckBoxPreference)preferenceScreen.findPreference("bootBios")).setChecked(false);
        ((ListPreference)preferenceScreen.findPreference("saveType")).setValue("auto");
        ((SeekBarPreference)preferenceScreen.findPreference("smcCheck")).setValue(2);
        ((CheckBoxPreference)preferenceScreen.findPreference("speedHack")).setChecked(true);
        ((CheckBoxPreference)preferenceScreen.findPreference("enableMosaic")).setChecked(true);
    }
    
    void openKeyMappings() {
        // The key mapping screen opens on the selected key profile.
        String profileName = KeyProfilesActivity.getSelectedProfile(preferences);
        Intent intent = new Intent(this, KeyMappingSettings.class).putExtra("profile-name", profileName);
        startActivity(intent);
    }
    
    void openLayoutEditor() {
        // The layout editor opens on the profile that LayoutsActivity reports as selected.
        String profileName = LayoutsActivity.getSelectedProfile(preferences);
        Intent intent = new Intent(this, LayoutEditor.class).putExtra("profile-name", profileName);
        startActivity(intent);
    }

    private String getMultitouchSummary() {
        // Level 1 means partial support and 2 full support; any other level is reported as
        // unsupported.
        switch (DeviceCapabilities.getMultitouchLevel(this)) {
            case 1:
                return getString(R.string.multitouch_partial_support);
            case 2:
                return getString(R.string.multitouch_full_support);
            default:
                return getString(R.string.multitouch_unsupported);
        }
    }

    private void startSync(String accountName) {
        // Applies the stored period to the account before the immediate sync, so the schedule is
        // in place even if the status screen is left at once.
        int periodNumber = preferences.getInt("syncPeriodic", 2);
        Account account = new Account(accountName, "com.google");
        setPeriodicSync(account, periodNumber);

        if (syncManager == null) {
            syncManager = new SyncManager(this);
        }
        // Requests an immediate sync, then opens the status dialog activity to show its progress.
        syncManager.requestSync(accountName);
        
        Intent activityIntent = new Intent(this, SyncStatusDialogActivity.class);
        startActivity(activityIntent);
    }

    private void stopSync() {
        // The manager is created here too, so cancel works even if this instance never started a
        // sync.
        if (syncManager == null) {
            syncManager = new SyncManager(this);
        }
        syncManager.cancel();
    }
    
    private void setSyncEnabled(boolean enabled) {
        if (enabled) {
            AccountManager manager = AccountManager.get(this);
            Account[] accounts = manager.getAccountsByType("com.google");
            // No Google account shows an explanation; exactly one is saved and goes straight to
            // confirmation; several open the chooser, which saves the choice before confirmation.
            switch (accounts.length) {
            case 0:
                showDialog(DIALOG_NO_ACCOUNT);
                break;
            case 1:
                preferences
                    .edit()
                    .putString("syncAccount", accounts[0].name)
                    .apply();
                showDialog(DIALOG_CONFIRM_SYNC_ON);
                break;
            default:
                showDialog(DIALOG_CHOOSE_ACCOUNT);
            }
        } else {
            // Turning sync off unchecks the box directly, because onPreferenceChange returned
            // false, and cancels through SyncManager.
            syncPreference.setChecked(false);
            stopSync();
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity calls this for fragment names that arrive in intents; only the five
        // nested classes may be shown.
        return SettingsFragment.class.getName().equals(fragmentName)
                || VKeypadFragment.class.getName().equals(fragmentName)
                || CartFeaturesFragment.class.getName().equals(fragmentName)
                || SyncSettingsFragment.class.getName().equals(fragmentName)
                || AboutDialog.class.getName().equals(fragmentName);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            Bundle arguments = getArguments();
            // The "settings" argument set by createIntent or the headers selects the section; a
            // name with no matching branch builds an empty screen.
            String section = arguments.getString("settings");

            EmulatorSettings activity = (EmulatorSettings)getActivity();
            if (section.equals("video")) {
                addPreferencesFromResource(R.xml.settings_video);
                activity.setupVideoPreferences(getPreferenceScreen());

            } else if (section.equals("audio")) {
                addPreferencesFromResource(R.xml.settings_audio);
                activity.setupAudioPreferences(getPreferenceScreen());

            } else if (section.equals("input")) {
                addPreferencesFromResource(R.xml.settings_input);
                activity.setupInputPreferences(getPreferenceScreen());

            } else if (section.equals("misc")) {
                addPreferencesFromResource(R.xml.settings_misc);
                activity.setupMiscPreferences(getPreferenceScreen());

            } else if (section.equals("advanced")) {
                addPreferencesFromResource(R.xml.settings_advanced);
                activity.setupAdvancedPreferences(getPreferenceScreen());

            }
            
            // Points the activity at this fragment's screen so onActivityResult can find its
            // preferences.
            activity.preferenceScreen = getPreferenceScreen();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class VKeypadFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            EmulatorSettings activity = (EmulatorSettings)getActivity();
            // Builds the virtual keypad section and shares its screen with the activity, as the
            // other fragments do.
            addPreferencesFromResource(R.xml.settings_vkeypad);
            activity.setupVKeypadPreferences(getPreferenceScreen());
            activity.preferenceScreen = getPreferenceScreen();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class CartFeaturesFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            EmulatorSettings activity = (EmulatorSettings)getActivity();
            // Builds the cartridge features section; its rumble entry depends on the device
            // vibrator.
            addPreferencesFromResource(R.xml.settings_cartfeatures);
            activity.setupCartFeaturesPreferences(getPreferenceScreen());
            activity.preferenceScreen = getPreferenceScreen();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SyncSettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            EmulatorSettings activity = (EmulatorSettings)getActivity();
            // Builds the sync period section; its changes reach onPreferenceChange through the
            // listener set in setupSyncPreferences.
            addPreferencesFromResource(R.xml.settings_sync);
            activity.setupSyncPreferences(getPreferenceScreen());
            activity.preferenceScreen = getPreferenceScreen();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AboutDialog extends DialogFragment implements View.OnClickListener {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflates the about layout and makes its privacy policy view open the policy page in
            // a browser.
            View view = inflater.inflate(R.layout.about_dialog, container, false);
            view.findViewById(R.id.privacy_policy).setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://homepage.example/#privacy-policy")));
        }
    }
}
