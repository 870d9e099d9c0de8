/*
 * Checks the server for a newer game center version at most once per 24 hours and stores the
 * trimmed version string through UpgradeStore. The run is skipped when no network is available.
 * The check time is saved in default shared preferences before the response is examined, so a
 * failed request still waits a full day before the next try.
 */
package com.xiaomi.mibox.gamecenter.localservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import com.xiaomi.mibox.gamecenter.data.UpgradeStore;
import com.xiaomi.mibox.gamecenter.protocol.ServerRequests;
import com.xiaomi.mibox.gamecenter.protocol.Upgrade_Result;

import unnamed.ApiRequest;
import unnamed.CacheCleanupPolicy;

public class GamecenterUpgrade extends IntentEntry {

    private String latestVersion = null;

    public GamecenterUpgrade(Intent intent, Context context) {
        super(intent, context);
    }

    @Override
    public void run() {
        if (!CacheCleanupPolicy.isNetworkAvailable(context))
            return;
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // The time is in seconds to match the 86400-second (one day) window below; because of
        // Math.abs, a stored time more than a day in the future also triggers a check.
        long now = System.currentTimeMillis() / 1000;
        if (Math.abs(now - preference.getLong("last_check", 0)) < 86400)
            return; // we will only check upgrade once a day
        Pair<Upgrade_Result,ApiRequest.ResponseStatus> update = ServerRequests.checkUpgrade(context, 1);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong("last_check", now);
        editor.apply();
        if (update.second != ApiRequest.ResponseStatus.OK
                || update.first == null)
            return;
        try {
            // An empty or null version is not saved, and any exception from reading or saving it
            // is swallowed, so the run simply ends.
            latestVersion = update.first.getLatestVersion();
            if (!TextUtils.isEmpty(latestVersion)) {
                latestVersion = latestVersion.trim();
                UpgradeStore.saveLatestVersion(context, latestVersion);
            }
        } catch (Exception e) {
            // ignore exception
        }
    }
}
