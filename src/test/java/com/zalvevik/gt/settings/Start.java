/*
 * Runs as a test and prints to standard output. The section system property picks the intent, an
 * EmulatorSettings activity is built from it, and the main looper is idled before anything is
 * read. After the title come either the header list or a recursive walk of the section's
 * preference screen.
 */
package com.zalvevik.gt.settings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: runs the launcher activity in Robolectric and prints what the screen shows,
 * the header titles, or with -Dsection=name the preferences of that section's screen.
 * Run with: mvn -q test -Dtest=Start [-Dsection=advanced]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        String section = System.getProperty("section");
        // With no section set, this uses the same launch intent a launcher would. With a section,
        // the intent comes from EmulatorSettings.createIntent.
        Intent intent = section == null
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : EmulatorSettings.createIntent(context, section);
        EmulatorSettings activity = Robolectric.buildActivity(EmulatorSettings.class, intent).setup().get();
        // Idling runs work posted during setup, so titles and summaries are settled before
        // printing.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getTitle());
        if (section == null) {
            ListAdapter headers = activity.getListAdapter();
            for (int i = 0; i < headers.getCount(); i++) {
                System.out.println(((PreferenceActivity.Header) headers.getItem(i)).getTitle(activity.getResources()));
            }
        } else if (activity.preferenceScreen != null) {
            print(activity.preferenceScreen, "");
        }
    }

    /**
     * Walks depth first and adds two spaces per level. A category "Sync" holding a checkbox with
     * summary "On" prints "Sync" and then "  Checkbox - On".
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            CharSequence summary = preference.getSummary();
            System.out.println(indent + preference.getTitle() + (summary != null ? " - " + summary : ""));
            if (preference instanceof PreferenceGroup) {
                print((PreferenceGroup) preference, indent + "  ");
            }
        }
    }
}
