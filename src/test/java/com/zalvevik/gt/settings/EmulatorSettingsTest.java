/*
 * Tests EmulatorSettings under Robolectric through its headers, section screens and preference
 * clicks, checking what each click starts or stores. open builds an activity through setup and
 * then drains the main looper, so posted work such as fragment transactions has run before any
 * assertion. click dispatches a preference click the same way and returns the next activity that
 * was started. PickerShadow stands in for the input method picker so a test can see that it was
 * requested.
 */
package com.zalvevik.gt.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalvevik.link.FileBrowserActivity;
import com.zalvevik.link.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmulatorSettingsTest.PickerShadow.class)
public class EmulatorSettingsTest {
    /**
     * The application of the current test, with its own preferences and files.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records that the input method picker was asked for. */
    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        /**
         * Static, so the test can read it without the shadow instance; it outlives a single test,
         * so it is reset before use.
         */
        static boolean shown;

        @Implementation
        protected void showInputMethodPicker() {
            shown = true;
        }
    }

    /**
     * setup takes the activity through create, start, resume and becoming visible.
     */
    static EmulatorSettings open(Intent intent) {
        EmulatorSettings activity = Robolectric.buildActivity(EmulatorSettings.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static EmulatorSettings open(String section) {
        // createIntent targets one section by name, such as "video".
        return open(EmulatorSettings.createIntent(RuntimeEnvironment.getApplication(), section));
    }

    /**
     * Clicks a preference as the list does and returns the activity it started, if any. A link to
     * a fragment shows it in the same activity.
     */
    static Intent click(EmulatorSettings activity, String key) {
        // Runs the preference's click path directly instead of tapping the list, then idles so a
        // fragment swap or a started activity shows up.
        activity.preferenceScreen.findPreference(key).performClick((android.preference.PreferenceScreen) activity.preferenceScreen);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the click started nothing, as with a link that shows a fragment in place.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherShowsHeadersThatOpenSections() {
        // The launcher intent opens the header list, six headers in all; the first carries its
        // section name in the "settings" argument.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        EmulatorSettings root = open(launch);
        assertEquals(6, root.getListAdapter().getCount());
        PreferenceActivity.Header video = (PreferenceActivity.Header) root.getListAdapter().getItem(0);
        assertEquals("video", video.fragmentArguments.getString("settings"));

        // Each row holds a section name followed by keys that the section's screen must contain.
        String[][] sections = {
                {"video", "screenSize", "shader"},
                {"input", "enableVKeypad", "keyMappingProfiles", "keyMappings", "selectInputMethod"},
                {"misc", "enableSync", "syncSettings", "fullScreenImmersive"},
                {"advanced", "biosFile", "resetAdvancedSettings", "cpuCore", "saveType", "smcCheck"},
        };
        for (String[] section : sections) {
            EmulatorSettings screen = open(section[0]);
            for (int i = 1; i < section.length; i++) {
                assertNotNull(section[0] + "/" + section[i], screen.preferenceScreen.findPreference(section[i]));
            }
        }
        // The audio section is only checked to load.
        assertNotNull(open("audio").preferenceScreen);
    }

    @Test
    public void linksOpenTheirFragments() {
        // Each row holds a section, the link clicked in it, and a key that exists only once the
        // linked fragment is shown in the same activity.
        String[][] links = {{"input", "vkeypad", "enableVibrator"}, {"input", "cartfeatures", "enableRumble"},
                {"misc", "syncSettings", "syncPeriodic"}};
        for (String[] link : links) {
            EmulatorSettings activity = open(link[0]);
            click(activity, link[1]);
            assertNotNull(activity.preferenceScreen.findPreference(link[2]));
        }
    }

    @Test
    public void screenSizeAndControlsLayoutOpenTheLayoutEditor() {
        // Both entry points start LayoutEditor with the Default profile, because nothing else is
        // selected in fresh preferences.
        Intent fromVideo = click(open("video"), "screenSize");
        EmulatorSettings input = open("input");
        // controlsLayout sits inside the vkeypad fragment, so that link is opened first.
        click(input, "vkeypad");
        Intent fromKeypad = click(input, "controlsLayout");
        for (Intent intent : new Intent[]{fromVideo, fromKeypad}) {
            assertEquals(LayoutEditor.class.getName(), intent.getComponent().getClassName());
            assertEquals("Default", intent.getStringExtra("profile-name"));
        }
    }

    @Test
    public void inputScreenTellsMultitouchAndOpensThePicker() {
        String[] summaries = new String[3];
        // Features build up: level 1 adds plain multitouch and level 2 adds distinct on top,
        // matching getMultitouchLevel's 0, 1 and 2.
        String[] features = {null, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT};
        for (int level = 0; level < 3; level++) {
            if (features[level] != null) {
                shadowOf(app.getPackageManager()).setSystemFeature(features[level], true);
            }
            // A fresh activity each time, so the summary is computed with the features set so far.
            summaries[level] = open("input").preferenceScreen.findPreference("enableVKeypad").getSummary().toString();
        }
        assertEquals(app.getString(R.string.multitouch_unsupported), summaries[0]);
        assertEquals(app.getString(R.string.multitouch_partial_support), summaries[1]);
        assertEquals(app.getString(R.string.multitouch_full_support), summaries[2]);

        // Reset, since the static flag may still be set from another test.
        PickerShadow.shown = false;
        click(open("input"), "selectInputMethod");
        assertTrue(PickerShadow.shown);
    }

    @Test
    public void withoutVibratorVibrationAndRumbleAreDisabled() {
        EmulatorSettings keypad = open("input");
        click(keypad, "vkeypad");
        // With the default vibrator the option starts enabled.
        assertTrue(keypad.preferenceScreen.findPreference("enableVibrator").isEnabled());

        // Removing the vibrator only affects screens built afterwards, so each section is
        // reopened.
        shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        keypad = open("input");
        click(keypad, "vkeypad");
        assertFalse(keypad.preferenceScreen.findPreference("enableVibrator").isEnabled());
        EmulatorSettings cartFeatures = open("input");
        click(cartFeatures, "cartfeatures");
        assertFalse(cartFeatures.preferenceScreen.findPreference("enableRumble").isEnabled());
    }

    @Test
    public void resetPutsAdvancedDefaultsBack() {
        EmulatorSettings advanced = open("advanced");
        // Every checkbox, list and slider is moved away from its default, so the reset has
        // something to undo.
        String[] checks = {"useBios", "bootBios", "speedHack", "enableMosaic"};
        for (String key : checks) {
            CheckBoxPreference check = (CheckBoxPreference) advanced.preferenceScreen.findPreference(key);
            check.setChecked(!check.isChecked());
        }
        ((ListPreference) advanced.preferenceScreen.findPreference("cpuCore")).setValue("interpreter");
        ((ListPreference) advanced.preferenceScreen.findPreference("saveType")).setValue("flash");
        ((SeekBarPreference) advanced.preferenceScreen.findPreference("smcCheck")).setValue(4);

        // After the reset, the stored values are the defaults: useBios and bootBios off, speedHack
        // and enableMosaic on, both lists at auto, and smcCheck at 2.
        click(advanced, "resetAdvancedSettings");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(preferences.getBoolean("useBios", true));
        assertFalse(preferences.getBoolean("bootBios", true));
        assertTrue(preferences.getBoolean("speedHack", false));
        assertTrue(preferences.getBoolean("enableMosaic", false));
        assertEquals("auto", preferences.getString("cpuCore", null));
        assertEquals("auto", preferences.getString("saveType", null));
        assertEquals(2, preferences.getInt("smcCheck", 0));
    }

    @Test
    public void biosFileIsPickedInTheBrowser() throws Exception {
        // Builds a folder with one subfolder, two .bin files whose suffixes differ in case, and
        // one file the filters reject.
        File folder = new File(app.getFilesDir(), "bios");
        new File(folder, "sub").mkdirs();
        for (String name : new String[]{"a.bin", "b.BIN", "notes.txt"}) {
            new File(folder, name).createNewFile();
        }
        String before = new File(folder, "a.bin").getPath();
        // commit writes synchronously, so the value is in place before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("biosFile", before).commit();
        EmulatorSettings advanced = open("advanced");
        Intent pick = click(advanced, "biosFile");
        // The browser starts from the intent the click produced, so its filters, title and
        // starting folder all come from EmulatorSettings.
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, pick).setup().get();
        ListAdapter list = browser.getListAdapter();
        String[] shown = new String[list.getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = list.getItem(i).toString();
        }
        // Parent first, then the subfolder, then the files matched case-insensitively, with
        // notes.txt left out; this also shows the browser opened in the folder of the earlier
        // choice.
        assertArrayEquals(new String[]{"..", "sub/", "a.bin", "b.BIN"}, shown);

        // A cancelled pick must leave the stored path as it was.
        shadowOf(advanced).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(before, PreferenceManager.getDefaultSharedPreferences(app).getString("biosFile", null));

        // Position 3 is b.BIN in the list checked above.
        shadowOf(browser.getListView()).performItemClick(3);
        assertTrue(browser.isFinishing());
        // Hands the browser's result back to the settings screen the way the system would.
        shadowOf(advanced).receiveResult(pick, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        String picked = new File(folder, "b.BIN").getPath();
        assertEquals(picked, PreferenceManager.getDefaultSharedPreferences(app).getString("biosFile", null));
        // The summary shows the new path as well.
        assertEquals(picked, advanced.preferenceScreen.findPreference("biosFile").getSummary());
    }

    @Test
    public void aboutHeaderShowsTextAndPrivacyLink() {
        // Without extras the root shows headers, and position 5 is the last of the six, the about
        // header.
        EmulatorSettings root = open(new Intent(app, EmulatorSettings.class));
        shadowOf(root.getListView()).performItemClick(5);
        shadowOf(Looper.getMainLooper()).idle();
        TextView privacy = (TextView) root.findViewById(R.id.privacy_policy);
        // The about text is the first child of the privacy link's parent.
        TextView text = (TextView) ((android.view.ViewGroup) privacy.getParent()).getChildAt(0);
        assertEquals(app.getString(R.string.app_about), text.getText().toString());
        privacy.performClick();
        // Clicking the privacy link starts a view intent for the privacy page.
        Intent view = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://homepage.example/#privacy-policy", view.getDataString());
    }

    @Test
    public void legacyScreensLoadBelowApi11() {
        // Makes SDK_INT read 10, so EmulatorSettings takes its path for frameworks without
        // headers.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
        // The pre-11 framework has no headers; SDK 35's is told to show none.
        EmulatorSettings root = open(new Intent(app, EmulatorSettings.class).putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true));
        for (String section : new String[]{"video", "audio", "input", "misc", "advanced"}) {
            // On this path each section is a root preference whose intent opens that section's
            // screen.
            Intent intent = root.findPreference(section).getIntent();
            // An opened section must load its screen rather than finish itself.
            assertFalse(section, open(intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)).isFinishing());
        }
        EmulatorSettings misc = open(EmulatorSettings.createIntent(app, "misc").putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true));
        EmulatorSettings input = open(EmulatorSettings.createIntent(app, "input").putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true));
        // Links shown as fragments above become intents here, and each must open a screen that has
        // preferences.
        Intent[] links = {click(misc, "syncSettings"), click(input, "vkeypad"), click(input, "cartfeatures")};
        for (Intent link : links) {
            assertTrue(open(link.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)).preferenceScreen.getPreferenceCount() > 0);
        }

        // On this path the about entry is a dialog rather than a header.
        click(root, "appAbout");
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(app.getString(R.string.app_about), ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void staticHelpersParseSettings() {
        // parseOrientation maps a setting string to an ActivityInfo constant, giving unspecified
        // for null.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, EmulatorSettings.parseOrientation("reverse_landscape"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, EmulatorSettings.parseOrientation(null));
        // The number before the x is the scale, and "x" alone gives 8.
        assertEquals(2f, EmulatorSettings.parseScale("2x"), 0);
        assertEquals(8f, EmulatorSettings.parseScale("x"), 0);
        assertEquals(22050, EmulatorSettings.parseSampleRate("22050"));
        // A sample rate that isn't a number falls back to 44100.
        assertEquals(44100, EmulatorSettings.parseSampleRate("fast"));
        // Sync is off in fresh preferences, and getSyncAccount builds an account named by the
        // "syncAccount" value.
        assertFalse(EmulatorSettings.isSyncEnabled(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("syncAccount", "user@example.com").commit();
        assertEquals("user@example.com", EmulatorSettings.getSyncAccount(app).name);
        // Faking the build's manufacturer and device strings makes the device check return true.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Sony Ericsson");
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", "R800i");
        assertTrue(EmulatorSettings.isSonyEricssonR800());
    }
}
