package com.xiaomi.mibox.gamecenter.data;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's latest version as the upgrade check last heard it, kept in the default preferences.
 */
public final class UpgradeStore {

    public static void saveLatestVersion(Context context, String latestVersion) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("latest_version", latestVersion).apply();
    }
}
