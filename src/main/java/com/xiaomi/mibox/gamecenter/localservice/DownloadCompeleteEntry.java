/*
 * Reacts to the system download-complete broadcast by asking the download session manager to
 * refresh. Intents with any other action, or with no download id, are skipped.
 */
package com.xiaomi.mibox.gamecenter.localservice;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.mibox.gamecenter.downloadmanager.DownloadSessionManager2;

public class DownloadCompeleteEntry extends IntentEntry {

    public DownloadCompeleteEntry(Intent intent, Context context) {
        super(intent, context);
    }

    @Override
    public void run() {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // The -1 passed to getLongExtra above marks an intent with no download id, so refresh
            // runs only when an id is present.
            if (id == -1) {
                return;
            }
            DownloadSessionManager2.getInstance().refresh();
        }
    }
}
