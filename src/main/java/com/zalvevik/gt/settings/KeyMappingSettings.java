/*
 * Shows one row per console button with its mapped key, and remaps a button to the next key
 * pressed in a dialog. The mapping lives in KeyProfilesActivity's profile store under the profile
 * name from the intent, as key codes in BUTTONS order. Each change rewrites the whole stored list
 * and rebuilds the rows from the in-memory array.
 */
package com.zalvevik.gt.settings;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvevik.link.R;

/**
 * Maps a key to each console button for the profile named by the "profile-name" extra.
 */
public class KeyMappingSettings extends ListActivity {
    /**
     * Index i is both the list row and the position in the stored list, so reordering these would
     * shift the meaning of every saved profile.
     */
    static final String[] BUTTONS = {"Up", "Down", "Left", "Right", "A", "B", "L", "R", "Start", "Select"};
    private String profile;
    /**
     * Key code per button, with 0 meaning unmapped; it starts all zero, so a new profile shows
     * every button as "-".
     */
    private final int[] keys = new int[BUTTONS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = getIntent().getStringExtra("profile-name");
        setTitle(profile);

        // Stored as the buttons' key codes joined by commas.
        String stored = KeyProfilesActivity.getProfiles(this).getString(profile, "");
        // A new profile is stored as the empty string, and splitting that gives one empty field
        // that parseInt would throw on, so it is skipped.
        if (stored.length() > 0) {
            String[] codes = stored.split(",");
            // Expects at most BUTTONS.length fields; mapKey always writes exactly that many, ten
            // fields for ten buttons.
            for (int i = 0; i < codes.length; i++) {
                keys[i] = Integer.parseInt(codes[i]);
            }
        }
        showMappings();
    }

    private void showMappings() {
        String[] labels = new String[BUTTONS.length];
        for (int i = 0; i < BUTTONS.length; i++) {
            // keyCodeToString gives the framework's constant name for the code, such as
            // KEYCODE_BUTTON_A.
            labels[i] = BUTTONS[i] + ": " + (keys[i] == 0 ? "-" : KeyEvent.keyCodeToString(keys[i]));
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView list, View view, final int position, long id) {
        // Waits for a key press; Back cancels.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.press_key, BUTTONS[position]))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Only key-down maps, so the key-up of the same press is passed on instead
                        // of mapping twice; Back is passed on so the dialog's own handling cancels
                        // it.
                        if (keyCode == KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
                            return false;
                        }
                        // position is final so this anonymous listener can capture the row that
                        // was clicked.
                        mapKey(position, keyCode);
                        dialog.dismiss();
                        return true;
                    }
                })
                .show();
    }

    private void mapKey(int button, int keyCode) {
        keys[button] = keyCode;
        StringBuilder stored = new StringBuilder();
        for (int key : keys) {
            // Unmapped buttons are written as 0, so the stored list always has one field per
            // button and the loader's index stays in range.
            stored.append(stored.length() > 0 ? "," : "").append(key);
        }
        // apply writes in the background; showMappings reads the array, not the store, so the rows
        // update at once.
        KeyProfilesActivity.getProfiles(this).edit().putString(profile, stored.toString()).apply();
        showMappings();
    }
}
