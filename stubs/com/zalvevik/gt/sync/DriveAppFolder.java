/*
 * Stand-in for the account's Google Drive app folder, which can't be had here: a folder on the
 * device under the app's files, one per account, with the members SyncClient calls. Each file
 * keeps its modification time, as Drive keeps a file's modifiedTime.
 */
package com.zalvevik.gt.sync;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class DriveAppFolder {
    private final File folder;

    /* Opens the app folder of the account; throws IOException when it can't be used. */
    public DriveAppFolder(Context context, String account) throws IOException {
        folder = new File(context.getFilesDir(), "drive/" + account);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Drive app folder unavailable: " + folder);
        }
    }

    /* Returns each file's name with its modification time. */
    public Map<String, Long> list() throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("Drive app folder unreadable: " + folder);
        }
        Map<String, Long> times = new HashMap<String, Long>();
        for (File file : files) {
            times.put(file.getName(), file.lastModified());
        }
        return times;
    }

    /* Copies a file's content to the output. */
    public void read(String name, OutputStream output) throws IOException {
        FileInputStream input = new FileInputStream(new File(folder, name));
        try {
            copy(input, output);
        } finally {
            input.close();
        }
    }

    /* Writes a file from the input with the given modification time. */
    public void write(String name, InputStream input, long modifiedTime) throws IOException {
        File file = new File(folder, name);
        FileOutputStream output = new FileOutputStream(file);
        try {
            copy(input, output);
        } finally {
            output.close();
        }
        file.setLastModified(modifiedTime);
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) >= 0; ) {
            output.write(buffer, 0, count);
        }
    }
}
