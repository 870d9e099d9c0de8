package com.xiaomi.mibox.gamecenter.localservice;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.mibox.gamecenter.model.BackgroundExecutor;

/**
 * The one receiver of the manifest: runs the entry that matches the system broadcast off the
 * main thread.
 */
public class GlobalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Context appContext = context.getApplicationContext();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            BackgroundExecutor.execute(new PackageEntry(intent, appContext));
        } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            BackgroundExecutor.execute(new DownloadCompeleteEntry(intent, appContext));
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            BackgroundExecutor.execute(new LocaleChangeEntry(intent, appContext));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // each checks the network and runs at most once a day itself
            BackgroundExecutor.execute(new GamecenterUpgrade(intent, appContext));
            BackgroundExecutor.execute(new SdkServiceUpdate(intent, appContext));
        }
    }
}
