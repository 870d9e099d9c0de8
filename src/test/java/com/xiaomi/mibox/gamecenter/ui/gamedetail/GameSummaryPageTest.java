/*
 * Checks the summary page, which GameSummaryPage builds for game 101. setUp runs GameDetailLoader
 * and waits until GameInfo.load finds the game, and only then do the tests open the page. One test
 * checks version, developer, update time, introduction and change log. The other installs an older
 * version and makes LocalAppManager rescan, then expects both the installed and the new version to
 * show.
 */
package com.xiaomi.mibox.gamecenter.ui.gamedetail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.xiaomi.mibox.gamecenter.data.LocalAppManager;
import com.xiaomi.mibox.gamecenter.loader.GameDetailLoader;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.ui.Screens;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.TimeFormatter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class GameSummaryPageTest {
    private static final String GAME_ID = "101";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Screens.setUpApp();
        // the detail page caches the game the summary page reads
        new GameDetailLoader(app, GAME_ID).startLoading();
        Screens.waitFor(() -> GameInfo.load(app, GAME_ID) != null);
    }

    private List<String> open() {
        Intent intent = new Intent(app, GameSummaryPage.class).putExtra("gameId", GAME_ID);
        // Nothing waits here, so the page must show its data by the end of setup, from the game
        // that is already cached.
        return Screens.texts(Robolectric.buildActivity(GameSummaryPage.class, intent).setup().get());
    }

    @Test
    public void showsVersionDeveloperUpdateTimeIntroductionAndChangeLog() {
        List<String> texts = open();
        assertTrue(texts.toString(), texts.contains("Version: 1.0.0"));
        assertTrue(texts.contains("Developer: Example Studio 1"));
        // The update time is formatted with TimeFormatter rather than written as a fixed string,
        // so the check does not depend on locale or time zone.
        assertTrue(texts.contains("Updated: " + TimeFormatter.format(app, 1700000000000L)));
        assertTrue(texts.contains("Starfall is an action game for the TV."));
        assertTrue(texts.contains("Version 1.0.0: fixes"));
    }

    @Test
    public void anInstalledOlderVersionIsShownWithTheNewOne() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game.starfall";
        // Version code 99 is below the catalog's 1.0.0 entry, so the page shows both versions.
        info.versionCode = 99;
        info.versionName = "0.9.9";
        info.signatures = Screens.SIGNED;
        shadowOf(app.getPackageManager()).installPackage(info);
        // After the scan is scheduled, the main looper advances 1.5 s so that a delayed scan can
        // start. The test then polls, because the scan's result may arrive later.
        LocalAppManager.getInstance().scheduleScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Screens.waitFor(() -> LocalAppManager.getInstance().getInstalledApp(info.packageName) != null);

        List<String> texts = open();
        assertTrue(texts.toString(), texts.contains("Version: 0.9.9"));
        assertTrue(texts.contains("New version: 1.0.0"));
        assertTrue(texts.contains("Version 1.0.0: fixes"));
    }
}
