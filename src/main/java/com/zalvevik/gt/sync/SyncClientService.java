/*
 * Acts as one service with two bindings. The sync framework binds with the SyncAdapter action and
 * gets the adapter's binder; any other bind gets a Messenger for registering. The adapter runs
 * SyncClient on the framework's sync thread and, as its listener, turns each progress event into a
 * message that send delivers to every registered messenger. Registrations arrive on the main
 * thread and sends happen on the sync thread, so both lock the clients list.
 */
package com.zalvevik.gt.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The sync adapter for the authority "com.zalvevik.sync.provider", and the progress of its syncs
 * for the messengers that register: message 4 registers msg.replyTo, 5 removes it. A sync sends
 * 1 when retrieving changes, 2 and 3 with the data "file" for each download and upload, and at the
 * end 0 with arg1 0 on success, 2 on failure.
 */
public class SyncClientService extends Service implements Handler.Callback {
    /**
     * Registered reply messengers, guarded by locking the list itself; a messenger registered
     * twice is added twice and gets every message twice.
     */
    private final List<Messenger> clients = new ArrayList<Messenger>();
    private Messenger messenger;
    AbstractThreadedSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // A handler on the main looper, so handleMessage always runs on the main thread.
        messenger = new Messenger(new Handler(Looper.getMainLooper(), this));
        syncAdapter = new SyncAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The framework binds a sync adapter with this action; every other intent gets the
        // registration messenger.
        if ("android.content.SyncAdapter".equals(intent.getAction())) {
            return syncAdapter.getSyncAdapterBinder();
        }
        return messenger.getBinder();
    }

    @Override
    public boolean handleMessage(Message msg) {
        synchronized (clients) {
            // Other message codes are ignored but still reported as handled.
            if (msg.what == 4) {
                clients.add(msg.replyTo);
            } else if (msg.what == 5) {
                clients.remove(msg.replyTo);
            }
        }
        return true;
    }

    void send(int what, int arg1, String file) {
        synchronized (clients) {
            for (Iterator<Messenger> it = clients.iterator(); it.hasNext(); ) {
                // A fresh Message for each client, because a sent Message is handed over and can't
                // be sent again.
                Message message = Message.obtain(null, what, arg1, 0);
                if (file != null) {
                    Bundle data = new Bundle();
                    data.putString("file", file);
                    message.setData(data);
                }
                try {
                    it.next().send(message);
                } catch (RemoteException e) {
                    // Removing through the iterator keeps the loop valid; a dead client gets
                    // nothing more until it registers again.
                    it.remove(); // the client is gone.
                }
            }
        }
    }

    private class SyncAdapter extends AbstractThreadedSyncAdapter implements SyncClient.Listener {
        SyncAdapter() {
            // true asks the framework to initialize syncs for this adapter automatically.
            super(SyncClientService.this, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                                  ContentProviderClient provider, SyncResult syncResult) {
            // 0 for success and 2 for an IOException; any other exception leaves without sending
            // the final message.
            int status = 0;
            try {
                // downloadOnly comes from the request's extras, and its absence means a two-way
                // sync.
                SyncClient.create(getContext())
                        .setAccount(account.name)
                        .setDownloadOnly(extras.getBoolean("downloadOnly", false))
                        .setListener(this)
                        .run();
            } catch (IOException e) {
                // Counting an IO exception marks the sync as a soft error, which the framework may
                // retry later.
                syncResult.stats.numIoExceptions++;
                status = 2;
            }
            // Sent after the run whether it succeeded or ended with an IOException, so clients see
            // the end of either.
            send(0, status, null);
        }

        @Override
        public void onRetrievingChanges() {
            send(1, 0, null);
        }

        @Override
        public void onDownloading(String file) {
            send(2, 0, file);
        }

        @Override
        public void onUploading(String file) {
            send(3, 0, file);
        }
    }
}
