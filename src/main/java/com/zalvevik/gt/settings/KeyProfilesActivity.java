/*
 * Lists every profile name in the key_profiles store plus Default, sorted, followed by one row
 * that adds a profile. The chosen name is kept under "keyProfile" in the default preferences, and
 * getSelectedProfile reads it back. KeyMappingSettings uses getProfiles to read and write a
 * profile's mapping. After each change the list is rebuilt from both stores, so the check mark
 * follows the selection.
 */
package com.zalvevik.gt.settings;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvevik.link.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Lists the key mapping profiles, selects one and adds new ones. Each profile's mappings are
 * stored under its name in the "key_profiles" preferences.
 */
public class KeyProfilesActivity extends ListActivity {
    /**
     * Always listed, even before anything is stored under it.
     */
    static final String DEFAULT_PROFILE = "Default";
    /**
     * Names in row order; its size is the position of the add row.
     */
    private final List<String> profiles = new ArrayList<String>();
    private SharedPreferences preferences;

    /**
     * Returns the name of the selected key profile.
     */
    public static String getSelectedProfile(SharedPreferences preferences) {
        return preferences.getString("keyProfile", DEFAULT_PROFILE);
    }

    /**
     * Keys are profile names and values are comma-joined key codes; KeyMappingSettings reads and
     * writes the same store.
     */
    static SharedPreferences getProfiles(Context context) {
        return context.getSharedPreferences("key_profiles", MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        showProfiles();
    }

    private void showProfiles() {
        // The TreeSet sorts and drops duplicates, so a stored "Default" is listed once; for
        // example {"b", "Default"} lists Default, then b, because uppercase sorts first.
        TreeSet<String> names = new TreeSet<String>(getProfiles(this).getAll().keySet());
        names.add(DEFAULT_PROFILE);
        profiles.clear();
        profiles.addAll(names);

        List<String> labels = new ArrayList<String>(profiles);
        labels.add(getString(R.string.add_profile));
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
        // Row positions match the profiles list because the add row comes after all of them.
        getListView().setItemChecked(profiles.indexOf(getSelectedProfile(preferences)), true);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Every row before the last is a profile; the last one opens the add dialog.
        if (position < profiles.size()) {
            preferences.edit().putString("keyProfile", profiles.get(position)).apply();
            showProfiles();
            return;
        }
        final EditText name = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.profile_name)
                .setView(name)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming makes whitespace-only input empty, and addProfile then rejects
                        // it.
                        addProfile(name.getText().toString().trim());
                    }
                })
                .show();
    }

    private void addProfile(String name) {
        // An empty name adds nothing; an existing profile keeps its mappings.
        SharedPreferences profileStore = getProfiles(this);
        if (name.length() > 0 && !profileStore.contains(name)) {
            // The empty string marks a profile with no mappings yet, which KeyMappingSettings
            // shows as all unmapped.
            profileStore.edit().putString(name, "").apply();
            showProfiles();
        }
    }
}
