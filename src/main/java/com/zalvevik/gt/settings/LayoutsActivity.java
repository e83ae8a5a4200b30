/*
 * Reads the selected layout profile name from "layoutProfile" in the given preferences, with
 * "Default" when nothing is set.
 */
package com.zalvevik.gt.settings;

import android.content.SharedPreferences;

/**
 * Layout profiles of the game screen and the on-screen controls.
 */
public class LayoutsActivity {
    /**
     * Returns the name of the selected layout profile.
     */
    public static String getSelectedProfile(SharedPreferences preferences) {
        return preferences.getString("layoutProfile", "Default");
    }
}
