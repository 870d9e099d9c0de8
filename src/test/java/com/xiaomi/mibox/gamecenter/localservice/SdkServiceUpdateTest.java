/*
 * Tests SdkServiceUpdate, which compares the installed SDK service package with the version the
 * server offers. Each test records the package at a chosen versionCode through the shadow package
 * manager, calls AppConstants.init after that, and then runs the check. With INSTALL_PACKAGES
 * granted, the check opens an installer session and waits; the test completes that session on the
 * main looper and expects the thread to end with no activity started and no .apk left in the cache
 * directory. Without the permission, an ACTION_VIEW activity for the package-archive type is
 * started instead, and at version 30 neither happens.
 */
package com.xiaomi.mibox.gamecenter.localservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageInstaller;

import unnamed.ApiUrls;
import unnamed.AppConstants;
import unnamed.StandInServer;
import unnamed.StatisticsReporter;

@RunWith(RobolectricTestRunner.class)
public class SdkServiceUpdateTest {
    // the stand-in offers the service at versionCode 30
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so every test gets its own check object.
     */
    private final SdkServiceUpdate check = new SdkServiceUpdate(new Intent(Intent.ACTION_BOOT_COMPLETED), app);

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        ApiUrls.init(app);
        StatisticsReporter.init(app);
    }

    /**
     * Records only a PackageInfo, with no archive behind it, so that the check sees this
     * versionCode as the installed one.
     */
    private void installService(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.xiaomi.gamecenter.sdk.service";
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void installsTheNewerServiceSilently() throws Exception {
        installService(20);
        // This grant is what separates the silent-install path from the system-installer path of
        // the next test.
        shadowOf(app).grantPermissions("android.permission.INSTALL_PACKAGES");
        AppConstants.init(app);
        Thread thread = new Thread(check);
        thread.start();
        ShadowPackageInstaller installer = shadowOf(app.getPackageManager().getPackageInstaller());
        // the installer's answer comes on the main thread while the check waits for it
        while (thread.getState() != Thread.State.TIMED_WAITING && thread.isAlive()) {
            Thread.sleep(10);
        }
        assertEquals(Thread.State.TIMED_WAITING, thread.getState());
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        // Marking the only session successful and idling the main looper delivers the result that
        // the waiting thread needs.
        installer.setSessionSucceeds(sessions.get(0).getSessionId());
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most ten seconds; a thread that is still alive fails the TERMINATED check.
        thread.join(10000);
        assertEquals(Thread.State.TERMINATED, thread.getState());
        assertNull(shadowOf(app).getNextStartedActivity());
        // the observer drops the downloaded file once installed
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.endsWith(".apk")).length);
    }

    @Test
    public void asksTheSystemInstallerWithoutInstallPermission() {
        installService(20);
        AppConstants.init(app);
        // Called on the test thread, so any activity started is recorded by the time run returns.
        check.run();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void doesNothingWhenTheServiceIsCurrent() {
        installService(30);
        AppConstants.init(app);
        check.run();
        assertNull(shadowOf(app).getNextStartedActivity());
        // No session at all shows that no install was begun for an equal version.
        assertEquals(0, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }
}
