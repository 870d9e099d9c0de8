package com.xiaomi.mibox.gamecenter.protocol;

import org.json.JSONObject;

/**
 * The "vn" object of the app's version check reply.
 */
public class Upgrade_Result {
    private String latestVersion;

    public Upgrade_Result(JSONObject vn) {
        latestVersion = vn.optString("latestVersion");
    }

    public String getLatestVersion() {
        return latestVersion;
    }
}
