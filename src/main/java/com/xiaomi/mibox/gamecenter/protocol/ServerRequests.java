/*
 * Static entry points that each build one request, run execute, and pair the payload the request
 * holds after execute with the returned status. The payload is only what parseResponse stored, so
 * callers should read the status first.
 */
package com.xiaomi.mibox.gamecenter.protocol;

import android.content.Context;
import android.util.Pair;

import unnamed.ApiRequest;

public class ServerRequests {

    /**
     * upgradeMethod is sent to the server as its decimal text.
     */
    public static Pair<Upgrade_Result, ApiRequest.ResponseStatus> checkUpgrade(Context context, int upgradeMethod) {
        VersionUpgradeRequest request = new VersionUpgradeRequest(context, upgradeMethod);
        ApiRequest.ResponseStatus status = request.execute();
        return new Pair<Upgrade_Result, ApiRequest.ResponseStatus>(request.getUpgradeResult(), status);
    }

    public static Pair<String, ApiRequest.ResponseStatus> requestSign(Context context, String data) {
        SignRequest request = new SignRequest(context, data);
        ApiRequest.ResponseStatus status = request.execute();
        return new Pair<String, ApiRequest.ResponseStatus>(request.getSign(), status);
    }

    /**
     * Unlike the other two, this one lets the constructor's exception escape when appIdentifier or
     * sdkVersionCode is null or empty.
     */
    public static Pair<UpgradeInfo, ApiRequest.ResponseStatus> requestApkUpgrade(Context context, String appIdentifier, String sdkVersionCode) throws Exception {
        ApkUpgradeRequest request = new ApkUpgradeRequest(context, appIdentifier, sdkVersionCode);
        ApiRequest.ResponseStatus status = request.execute();
        return new Pair<UpgradeInfo, ApiRequest.ResponseStatus>(request.getUpgradeInfo(), status);
    }
}
