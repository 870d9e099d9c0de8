/*
 * Sends the upgrade request for the tvsdk package at version 1 through ServerRequests to the
 * server that StandInServer.start() runs, with ApiUrls set up first. The reply must come back with
 * an OK status and an UpgradeInfo that offers an upgrade whose apk name ends in /sdk-service.apk.
 */
package com.xiaomi.mibox.gamecenter.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ApiRequest;
import unnamed.ApiUrls;
import unnamed.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {

    @Test
    public void encryptedUpgradeCheckOffersTheNewerSdkService() throws Exception {
        StandInServer.start();
        ApiUrls.init(RuntimeEnvironment.getApplication());
        Pair<UpgradeInfo, ApiRequest.ResponseStatus> update =
                ServerRequests.requestApkUpgrade(RuntimeEnvironment.getApplication(), "tvsdk", "1");
        assertEquals(ApiRequest.ResponseStatus.OK, update.second);
        assertTrue(update.first.isUpgrade());
        assertTrue(update.first.getApkName().endsWith("/sdk-service.apk"));
    }
}
