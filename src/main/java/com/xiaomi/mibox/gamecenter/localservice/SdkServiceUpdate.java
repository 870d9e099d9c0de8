/*
 * Checks once a day whether the installed "tvsdk" service package has a newer build on the server.
 * If so, it downloads and installs it in the background and reports the result as a statistics
 * event. run supplies the fixed artifact id and package name. checkSdkUpdate reads the installed
 * versionCode through getSdkVersionCode and sends it with the artifact id in the upgrade request.
 * It records the check time under a preference key separate from the game center's own check.
 */
package com.xiaomi.mibox.gamecenter.localservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.mibox.gamecenter.data.ApkInstaller;
import com.xiaomi.mibox.gamecenter.protocol.ServerRequests;
import com.xiaomi.mibox.gamecenter.protocol.UpgradeInfo;

import unnamed.ApiRequest;
import unnamed.CacheCleanupPolicy;
import unnamed.StatEvent;
import unnamed.StatisticsReporter;

public class SdkServiceUpdate extends IntentEntry {

    public SdkServiceUpdate(Intent intent, Context context) {
        super(intent, context);
    }

    /**
     * Returns the versionCode as a string, or "-1" when the name is empty or the package info
     * cannot be read; for example, a package that is not installed makes getPackageInfo throw,
     * which is caught and printed.
     */
    private String getSdkVersionCode(String pkg) {
        String code = "-1";
        if (!TextUtils.isEmpty(pkg)) {
            PackageInfo info = null;
            try {
                info = context.getPackageManager().getPackageInfo(pkg, 0);
                if (info != null) {
                    code = String.valueOf(info.versionCode);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return code;
    }

    private void checkSdkUpdate(String artifactId,String packageName) {
            if (TextUtils.isEmpty(artifactId)|| TextUtils.isEmpty(packageName)) return;
            if (!CacheCleanupPolicy.isNetworkAvailable(context)) return;

            //check update every 24 hours the same to gamecenter upgradeservice
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
            long now = System.currentTimeMillis() / 1000;
            if (Math.abs(now - preference.getLong("last_sdk_check", 0)) < 86400)
                return;

            Pair<UpgradeInfo, ApiRequest.ResponseStatus> update = null;
            try {
                String versionCode = getSdkVersionCode(packageName);
                Log.e("SdkServiceUpdae","sdk version code  =  "+versionCode);
                update = ServerRequests.requestApkUpgrade(context,artifactId, versionCode);

                // The check time is saved only when the request returns without throwing, so an
                // exception lets the next run retry at once; a non-OK response still counts as a
                // check.
                SharedPreferences.Editor editor = preference.edit();
                editor.putLong("last_sdk_check", now);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (update == null || update.second != ApiRequest.ResponseStatus.OK
                    || update.first == null)
                return;

            if (update.first.isUpgrade()) {
                String apkName = update.first.getApkName();
                if (!TextUtils.isEmpty(apkName)) {
                    String name = apkName.trim();
                    // The int result of downloadAndInstall becomes the event's value as a string,
                    // sent together with the artifact id.
                    int result = new ApkInstaller().downloadAndInstall(context, name);
                    StatEvent event = StatEvent.create(StatEvent.EventType.STATISTICS, "backgroundinstall",
                            null, null, artifactId, String.valueOf(result), null, null);
                    StatisticsReporter.getInstance().report(event);
                }
            }
    }

    @Override
    public void run() {
        String artifactId = "tvsdk";
        String packageName = "com.xiaomi.gamecenter.sdk.service";
        checkSdkUpdate(artifactId,packageName);

    }

}
