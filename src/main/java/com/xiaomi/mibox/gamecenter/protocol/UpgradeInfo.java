/*
 * Upgrade decision read from a reply. A missing isUpgrade makes the constructor throw, upApk
 * defaults to empty, and only flag 1 means upgrade.
 */
package com.xiaomi.mibox.gamecenter.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeInfo {
    private int upgradeFlag;
    private String apkName;

    public UpgradeInfo(JSONObject jObject) throws JSONException {
        upgradeFlag = jObject.getInt("isUpgrade");
        apkName = jObject.optString("upApk");
    }

    public boolean isUpgrade() {
        return upgradeFlag == 1;
    }

    public String getApkName() {
        return apkName;
    }
}
