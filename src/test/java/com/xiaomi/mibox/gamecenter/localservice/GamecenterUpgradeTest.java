/*
 * Checks the upgrade check that the boot broadcast starts. Sent to GlobalReceiver after
 * StandInServer, ApiUrls and StatisticsReporter are set up, the broadcast ends with the latest
 * version stored under latest_version in the default preferences. After that key is removed, a
 * direct run of GamecenterUpgrade on the same day stores nothing, which is how the test observes
 * the once-a-day limit.
 */
package com.xiaomi.mibox.gamecenter.localservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ApiUrls;
import unnamed.StandInServer;
import unnamed.StatisticsReporter;

@RunWith(RobolectricTestRunner.class)
public class GamecenterUpgradeTest {

    @Test
    public void storesTheLatestVersionAndAsksOnceADay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        ApiUrls.init(app);
        StatisticsReporter.init(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the boot broadcast as the system delivers it to the manifest's receiver
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(new ComponentName(app, GlobalReceiver.class)));
        // Waits up to 500 rounds of about 10 ms for the value to appear, running main-looper tasks
        // each round.
        for (int i = 0; i < 500 && prefs.getString("latest_version", null) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("1.2.0.0", prefs.getString("latest_version", null));

        prefs.edit().remove("latest_version").commit();
        // Runs synchronously on the test thread, so the null check below sees the state after the
        // whole run.
        new GamecenterUpgrade(new Intent(Intent.ACTION_BOOT_COMPLETED), app).run();
        assertNull(prefs.getString("latest_version", null));
    }
}
