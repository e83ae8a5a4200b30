/*
 * Browses folders to pick a file. open fills the list with a parent entry, then subfolders, then
 * matching files, keeping entries in the same order as the labels so a clicked position maps
 * straight to its File. Clicking a folder reopens the list in that folder; clicking a file returns
 * it and finishes.
 */
package com.zalvevik.link;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Lets the user pick a file whose name ends with one of the "filters" extra.
 * The intent's data is the path chosen before; the browser opens in its folder.
 * The picked file returns as the result's data.
 */
public class FileBrowserActivity extends ListActivity {
    /**
     * Parallel to the adapter's labels: row i is entries.get(i).
     */
    private final List<File> entries = new ArrayList<File>();
    private String[] filters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        filters = intent.getStringArrayExtra("filters");

        // Starts at external storage unless the folder of the earlier choice still exists.
        File folder = Environment.getExternalStorageDirectory();
        Uri chosen = intent.getData();
        if (chosen != null && chosen.getPath() != null) {
            // With a previous path of /x/bios/a.bin, the browser opens in /x/bios.
            File parent = new File(chosen.getPath()).getParentFile();
            if (parent != null && parent.isDirectory()) {
                folder = parent;
            }
        }
        open(folder);
    }

    /*
     * Lists the folder's subfolders and the files that pass the filters.
     */
    void open(File folder) {
        entries.clear();
        List<String> labels = new ArrayList<String>();
        File parent = folder.getParentFile();
        // The root has no parent, so it gets no ".." row.
        if (parent != null) {
            entries.add(parent);
            labels.add("..");
        }
        // Null when the folder can't be read, and the list then shows only "..", if there is one.
        File[] files = folder.listFiles();
        if (files != null) {
            // File sorts by path, which within one folder orders by name, case-sensitively on
            // Unix.
            Arrays.sort(files);
            for (File file : files) {
                // Two passes put every folder before every file; folders are listed whatever the
                // filters say.
                if (file.isDirectory()) {
                    entries.add(file);
                    labels.add(file.getName() + "/");
                }
            }
            for (File file : files) {
                if (file.isFile() && accepts(file.getName())) {
                    entries.add(file);
                    labels.add(file.getName());
                }
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
    }

    private boolean accepts(String name) {
        // Matches suffixes case-insensitively, so a filter of ".bin" accepts "b.BIN"; any one
        // matching filter is enough.
        String lowerName = name.toLowerCase();
        for (String filter : filters) {
            if (lowerName.endsWith(filter.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            open(file);
        } else {
            // The picked file goes back as a file URI built from the File.
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }
}
