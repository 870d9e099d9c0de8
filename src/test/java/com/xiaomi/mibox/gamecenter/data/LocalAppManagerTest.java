/*
 * Tests LocalAppManager, the singleton that lists installed catalog games, with catalog data from
 * the server StandInServer starts. setUp clears the singleton and installs starfall at 100,
 * ironrunner at 90 and a tool, so each test starts like a fresh process. scan() runs the start-up
 * path, and package broadcasts sent to the manifest receivers drive later changes. Ironrunner, at
 * 90 against the catalog's 101, is the upgradable game in every check. The last test shows a
 * second start reading the first scan's records while the server is unreachable.
 */
package com.xiaomi.mibox.gamecenter.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.xiaomi.mibox.gamecenter.AppHandler;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.ui.Screens;

import unnamed.ApiUrls;
import unnamed.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LocalAppManagerTest {
    // catalog versionCodes: starfall 100, ironrunner 101, skypirates 102
    private static final String STARFALL = "com.example.game.starfall";
    private static final String IRONRUNNER = "com.example.game.ironrunner";
    private static final String SKYPIRATES = "com.example.game.skypirates";

    private Application app;
    private int port;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The returned port is set back as the proxy port in tearDown.
        port = StandInServer.start();
        // one manager per process: each test starts as a fresh process would
        ReflectionHelpers.setStaticField(LocalAppManager.class, "sInstance", null);
        AppHandler.initialize(app);
        ApiUrls.init(app);
        // Gives the app the signature that the installed-games scan reads.
        Screens.signApp(app);
        Screens.install(app, STARFALL, 100);
        Screens.install(app, IRONRUNNER, 90);
        // Not a catalog game: none of the expected game sets below includes it.
        Screens.install(app, "com.example.tool", 1);
    }

    @After
    public void tearDown() {
        // Undoes the closed-port proxy that the server-down test sets.
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @Test
    public void scanKeepsTheInstalledCatalogGamesAndTheirUpdates() throws Exception {
        LocalAppManager manager = scan();
        assertTrue(manager.isScanned());
        assertUpgradable(manager, IRONRUNNER);
    }

    @Test
    public void packageBroadcastsUpdateTheLists() throws Exception {
        LocalAppManager manager = scan();

        // Installed at the catalog's own versionCode, so it joins the games without becoming
        // upgradable.
        Screens.install(app, SKYPIRATES, 102);
        systemBroadcast(Intent.ACTION_PACKAGE_ADDED, SKYPIRATES);
        waitForGames(manager, STARFALL, IRONRUNNER, SKYPIRATES);

        // Removed first, so the package manager no longer lists it when the broadcast is handled.
        shadowOf(app.getPackageManager()).removePackage(STARFALL);
        systemBroadcast(Intent.ACTION_PACKAGE_REMOVED, STARFALL);
        waitForGames(manager, IRONRUNNER, SKYPIRATES);

        // a game whose record the database already holds
        Screens.install(app, STARFALL, 100);
        systemBroadcast(Intent.ACTION_PACKAGE_ADDED, STARFALL);
        waitForGames(manager, STARFALL, IRONRUNNER, SKYPIRATES);
        assertUpgradable(manager, IRONRUNNER);
    }

    @Test
    public void withTheServerDownTheListsComeFromTheDatabase() throws Exception {
        scan();
        // A new manager, while the database keeps the first scan's records.
        ReflectionHelpers.setStaticField(LocalAppManager.class, "sInstance", null);
        // A port that is bound and then closed has no listener, so requests through it fail to
        // connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        LocalAppManager manager = scan();
        assertUpgradable(manager, IRONRUNNER);
    }

    /** What the Application does at its start, up to the game list of the installed packages. */
    private LocalAppManager scan() throws Exception {
        LocalAppManager.init(app);
        final LocalAppManager manager = LocalAppManager.getInstance();
        manager.scheduleScan();
        // Advances the main looper by 1.5 s so that the scan scheduleScan delays can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitForGames(manager, STARFALL, IRONRUNNER);
        return manager;
    }

    private void assertUpgradable(LocalAppManager manager, String... packages) {
        Set<String> upgradable = new HashSet<String>();
        // Builds a set so the check ignores list order and catches any upgradable game beyond the
        // expected ones.
        for (GameInfo game : manager.getGameList()) {
            if (manager.isUpgradable(game)) {
                upgradable.add(game.getPackageName());
            }
        }
        assertEquals(new HashSet<String>(Arrays.asList(packages)), upgradable);
    }

    private void waitForGames(final LocalAppManager manager, String... packages) throws Exception {
        final Set<String> expected = new HashSet<String>(Arrays.asList(packages));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // isScanned is required too, so a list read before the scan ends does not pass.
                return manager.isScanned() && expected.equals(packagesOf(manager));
            }
        });
        // waitFor returns quietly at its deadline; this assertion turns a timeout into a failure.
        assertEquals(expected, packagesOf(manager));
    }

    private static Set<String> packagesOf(LocalAppManager manager) {
        Set<String> packages = new HashSet<String>();
        for (GameInfo game : manager.getGameList()) {
            packages.add(game.getPackageName());
        }
        return packages;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 10 s deadline; idling the main looper on each turn delivers the work that other
        // threads post there.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }



    /** Delivers the broadcast as the system does: to the receivers the manifest declares for it. */
    private void systemBroadcast(String action, String pkg) {
        Intent intent = new Intent(action, Uri.fromParts("package", pkg, null));
        // Each receiver the manifest declares for this intent gets its own explicit copy of it.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            app.sendBroadcast(new Intent(intent).setComponent(
                    new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name)));
        }
    }
}
