/*
 * Base receiver that follows one game's download session and install state. Construction or
 * setDownloadInfo first pushes the game's current session from DownloadSessionManager2 to
 * onSessionUpdate, then registers on the app-local broadcast bus for that game's status action and
 * its package add, remove and replace actions. An intent carrying a "session" extra goes to
 * onSessionUpdate and any other intent to onSessionMissing. unregister detaches the receiver from
 * the bus.
 */
package com.xiaomi.mibox.gamecenter.downloadmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.xiaomi.mibox.gamecenter.model.GameInfo;

public abstract class DownloadObserver extends BroadcastReceiver {

    private Context context;
    private GameInfo downloadInfo;
    private String statusAction;

    /**
     * Stays null while no game is set; unregister then fails inside its try and only prints the
     * exception.
     */
    LocalBroadcastManager localBroadcastManager;
    public DownloadObserver(Context context, GameInfo downloadInfo) {
        super();
        this.context = context;
        this.downloadInfo = downloadInfo;
        registerReceiver();
    }

    private void loadSession(final Context context) {
        if(downloadInfo != null) {
            final OperationSession session = DownloadSessionManager2.getInstance().getSession(downloadInfo.getGameId());
            // The game id string is parsed as an int, so a non-numeric id throws here and in
            // onReceive.
            onSessionUpdate(Integer.parseInt(downloadInfo.getGameId()), session);
        }
    }

    private void registerReceiver() {
        if(downloadInfo != null) {
            statusAction = "dim_status_change" + downloadInfo.getGameId();

            // The current session is delivered before registering, so subclasses get an initial
            // state without waiting for a broadcast.
            loadSession(context);
            IntentFilter filter = new IntentFilter();
            filter.addAction(statusAction);
            filter.addAction("com.xiaomi.mibox.gamecenter.package.add" + downloadInfo.getPackageName());
            filter.addAction("com.xiaomi.mibox.gamecenter.package.remove" + downloadInfo.getPackageName());
            filter.addAction("com.xiaomi.mibox.gamecenter.package.replace" + downloadInfo.getPackageName());
            localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.registerReceiver(this, filter);
        }
    }

    public void unregister() {
        try {
            localBroadcastManager.unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        OperationSession session = intent.getParcelableExtra("session");
        if (session != null) {
            // The id passed on comes from the current downloadInfo, not from the intent.
            onSessionUpdate(Integer.parseInt(downloadInfo.getGameId()), session);
        } else {
            onSessionMissing();
        }
    }

    protected abstract void onSessionUpdate(int gameId, OperationSession session);

    protected abstract void onSessionMissing();

    public void setDownloadInfo(GameInfo downloadInfo) {
        // Unregistering before registering again drops the old game's actions; registering also
        // reloads the new game's session at once.
        this.downloadInfo = downloadInfo;
        unregister();
        registerReceiver();
    }

}
