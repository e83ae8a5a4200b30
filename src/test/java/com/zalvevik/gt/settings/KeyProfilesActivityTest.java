/*
 * Checks that each key profile keeps its own button mappings. The helpers create profiles through
 * the list's last row and its name dialog, then map or read the row for button A on the mapping
 * screen. The order matters: profiles exist and Beta is checked before the input section's
 * keyMappings entry is opened, so that entry's intent carries the checked profile. Reading happens
 * in fresh activities, so each result comes from what was stored.
 */
package com.zalvevik.gt.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KeyProfilesActivityTest {

    /**
     * The add row is always last, so count - 1 opens the name dialog. Idling after the positive
     * click lets the list update before the next profile is added.
     */
    private static void addProfile(KeyProfilesActivity profiles, String name) {
        shadowOf(profiles.getListView()).performItemClick(profiles.getListAdapter().getCount() - 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Maps a key to button A and returns the row A shows afterwards. */
    private static String mapA(Intent intent, int keyCode) {
        KeyMappingSettings mappings = Robolectric.buildActivity(KeyMappingSettings.class, intent).setup().get();
        // Row 4 is the row for button A, as the "A: ..." texts in the assertions show.
        shadowOf(mappings.getListView()).performItemClick(4);
        // The key goes to the capture dialog, not the activity. The row then shows the key's name.
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return mappings.getListAdapter().getItem(4).toString();
    }

    /**
     * A new activity reads only what the profile stored. Anything held by an earlier mapA instance
     * is not seen.
     */
    private static String showA(String profile) {
        Intent intent = new Intent().putExtra("profile-name", profile);
        return Robolectric.buildActivity(KeyMappingSettings.class, intent).setup().get().getListAdapter().getItem(4).toString();
    }

    @Test
    public void profilesKeepTheirOwnMappings() {
        KeyProfilesActivity profiles = Robolectric.buildActivity(KeyProfilesActivity.class).setup().get();
        addProfile(profiles, "Alpha");
        addProfile(profiles, "Beta");
        // A name of only spaces adds no row. The count stays at three profiles plus the add row.
        addProfile(profiles, "  ");
        assertEquals(4, profiles.getListAdapter().getCount()); // Alpha, Beta, Default, add
        // Position 1 is Beta in the listed order, and clicking it makes Beta the checked profile.
        shadowOf(profiles.getListView()).performItemClick(1);
        assertEquals(1, profiles.getListView().getCheckedItemPosition());

        Intent fromInput = EmulatorSettingsTest.click(EmulatorSettingsTest.open("input"), "keyMappings");
        String x = "A: " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_X), y = "A: " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_Y);
        assertEquals("Beta", fromInput.getStringExtra("profile-name"));
        assertEquals(x, mapA(fromInput, KeyEvent.KEYCODE_X));
        assertEquals(y, mapA(new Intent().putExtra("profile-name", "Alpha"), KeyEvent.KEYCODE_Y));
        assertEquals(x, showA("Beta"));
        assertEquals(y, showA("Alpha"));
        // Default was never mapped in this test, so A shows "-".
        assertEquals("A: -", showA("Default"));
    }
}
