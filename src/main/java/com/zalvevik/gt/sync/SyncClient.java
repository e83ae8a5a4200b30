/*
 * Runs a two-way copy between the local saves folder and a remote folder reached through
 * DriveAppFolder. It is configured with chained setters and started by run. Remote files that are
 * missing or older locally are downloaded first, then local files that are missing or older
 * remotely are uploaded. Modification times are the only comparison; sizes and contents are never
 * checked. The listener may be null and hears each phase and each file.
 */
package com.zalvevik.gt.sync;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Syncs the app's save folder with the account's Google Drive app folder. Each copy that moves
 * takes the time of its source, so a second run moves nothing.
 */
public class SyncClient {

    /**
     * Hears what a run does.
     */
    public interface Listener {
        void onRetrievingChanges();

        void onDownloading(String file);

        void onUploading(String file);
    }

    private final Context context;
    private String account;
    private boolean downloadOnly;
    private Listener listener;

    private SyncClient(Context context) {
        this.context = context;
    }

    public static SyncClient create(Context context) {
        // Keeps the application context, so a client never holds on to an activity.
        return new SyncClient(context.getApplicationContext());
    }

    /**
     * Under the app's private files directory; run creates it when missing.
     */
    public static File getSaveFolder(Context context) {
        return new File(context.getFilesDir(), "saves");
    }

    public SyncClient setAccount(String account) {
        this.account = account;
        return this;
    }

    public SyncClient setDownloadOnly(boolean downloadOnly) {
        this.downloadOnly = downloadOnly;
        return this;
    }

    public SyncClient setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Downloads each remote file that is missing or older locally, then, unless download-only,
     * uploads each local file that is missing or older remotely.
     *
     * @throws IOException when the remote or the save folder can't be used.
     */
    public void run() throws IOException {
        DriveAppFolder drive = new DriveAppFolder(context, account);
        if (listener != null) {
            listener.onRetrievingChanges();
        }
        // Maps each remote file name to its modification time, in the same milliseconds that
        // lastModified uses.
        Map<String, Long> remote = drive.list();
        File folder = getSaveFolder(context);
        folder.mkdirs();
        // Listed before downloading, so files created by the download pass are not in this array
        // and are not considered for upload.
        File[] files = folder.listFiles();
        // listFiles returns null when the path isn't a readable directory, for example if mkdirs
        // failed.
        if (files == null) {
            throw new IOException("Save folder unavailable: " + folder);
        }

        for (Map.Entry<String, Long> entry : remote.entrySet()) {
            File local = new File(folder, entry.getKey());
            // Equal times count as in sync: with remote 2000, a local time of 1000 downloads and a
            // local time of 2000 does not.
            if (!local.exists() || local.lastModified() < entry.getValue()) {
                if (listener != null) {
                    listener.onDownloading(entry.getKey());
                }
                // Truncates any existing local copy; the stream is closed even if read throws, and
                // that exception then ends the whole run.
                FileOutputStream output = new FileOutputStream(local);
                try {
                    drive.read(entry.getKey(), output);
                } finally {
                    output.close();
                }
                // Set after close, so the write itself can't move the time past the remote one.
                local.setLastModified(entry.getValue());
            }
        }

        if (downloadOnly) {
            return;
        }
        for (File local : files) {
            Long remoteTime = remote.get(local.getName());
            // Directories are skipped; with local 2000, a remote time of 1000 or no remote file at
            // all uploads.
            if (local.isFile() && (remoteTime == null || remoteTime < local.lastModified())) {
                if (listener != null) {
                    listener.onUploading(local.getName());
                }
                FileInputStream input = new FileInputStream(local);
                try {
                    drive.write(local.getName(), input, local.lastModified());
                } finally {
                    input.close();
                }
            }
        }
    }
}
