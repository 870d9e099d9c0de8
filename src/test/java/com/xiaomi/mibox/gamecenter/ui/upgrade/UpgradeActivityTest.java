/*
 * Exercises UpgradeActivity, the updates page, against a controlled app state. setUp starts
 * StandInServer and clears three singletons so each test begins like a new process. startApp
 * installs test packages at chosen versionCodes and runs the application's start-up sequence until
 * the local game list and the download repository are ready. The tests drive UpgradeGridView with
 * remote keys: updating every outdated game runs both downloads at once, an update installed
 * elsewhere removes the focused tile, and with nothing outdated only the empty text shows. Helpers
 * search the view tree and poll conditions while draining the main looper.
 */
package com.xiaomi.mibox.gamecenter.ui.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.AppHandler;
import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.data.ImageManager;
import com.xiaomi.mibox.gamecenter.data.LocalAppManager;
import com.xiaomi.mibox.gamecenter.downloadmanager.DownloadSessionManager2;
import com.xiaomi.mibox.gamecenter.downloadmanager.DownloadSessionManager2Test;
import com.xiaomi.mibox.gamecenter.downloadmanager.HostDownloadManager;
import com.xiaomi.mibox.gamecenter.downloadmanager.OperationSession;
import com.xiaomi.mibox.gamecenter.localservice.GlobalReceiver;
import com.xiaomi.mibox.gamecenter.model.ImageRequest;
import com.xiaomi.mibox.gamecenter.ui.Screens;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AccountLoginManager;
import unnamed.ApiUrls;
import unnamed.AppConstants;
import unnamed.DrawableCache;
import unnamed.StandInServer;
import unnamed.StatisticsReporter;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    // catalog versionCodes: starfall (101) 100, ironrunner (102) 101, skypirates (103) 102
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // each test starts as a fresh process would
        ReflectionHelpers.setStaticField(LocalAppManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DownloadSessionManager2.class, "instance", null);
        ReflectionHelpers.setStaticField(UpgradeManager.class, "instance", null);
        Screens.signApp(app);
        // 4 GB free on /data
        ShadowStatFs.registerStats("/data", 2000000, 1000000, 1000000);
    }

    /** What the application's start does, up to the game list of the installed packages. */
    private void startApp(int... installed) throws Exception {
        // installed[i] is the versionCode for packages[i], so at most three codes are accepted.
        // For example, startApp(90, 90, 102) installs starfall and ironrunner below their catalog
        // versions of 100 and 101, and skypirates equal to its 102.
        String[] packages = { "com.example.game.starfall", "com.example.game.ironrunner", "com.example.game.skypirates" };
        for (int i = 0; i < installed.length; i++) {
            Screens.install(app, packages[i], installed[i]);
        }
        AppHandler.initialize(app);
        AppConstants.init(app);
        LocalAppManager.init(app);
        DownloadSessionManager2.init(app);
        // Starts the scan of installed packages that fills the game list awaited below.
        LocalAppManager.getInstance().scheduleScan();
        UpgradeManager.getInstance();
        ImageRequest.init(app);
        ImageManager.getInstance(app);
        ApiUrls.init(app);
        DrawableCache.init(app);
        StatisticsReporter.init(app);
        AccountLoginManager.init(app);
        // Moves the main looper's clock forward 1.5 s so that delayed start-up messages get to
        // run, not only the ones due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Ready once the list holds one game per installed package and DownloadSessionManager2 has
        // its private repository field set. The tests that touch downloads need both.
        waitFor(() -> LocalAppManager.getInstance().getGameList().size() == installed.length
                && ReflectionHelpers.getField(DownloadSessionManager2.getInstance(), "repository") != null);
    }

    @Test
    public void listsTheGamesBehindUpdatesThemAllAndOpensOne() throws Exception {
        startApp(90, 90, 102);
        UpgradeActivity activity = Robolectric.setupActivity(UpgradeActivity.class);
        UpgradeGridView grid = (UpgradeGridView) find(activity.getWindow().getDecorView(), UpgradeGridView.class);
        View container = grid.getItemContainer();
        // There are three views for the two outdated games. Index 0 is the view focused at start,
        // and an OK press on it starts every update below. Indexes 1 and 2 are the game tiles.
        assertEquals(3, grid.getItemContainer().getViewList().size());

        // the host stops halfway through the files while the sessions are looked at
        HostDownloadManager.HALFWAY.lock();
        try {
            press(grid, container, KeyEvent.KEYCODE_DPAD_CENTER);
            // Both games, ids 101 and 102, must be in Downloading at the same moment, not one
            // after the other.
            waitFor(() -> downloading("101") && downloading("102"));
        } finally {
            HostDownloadManager.HALFWAY.unlock();
        }

        // RIGHT moves focus from index 0 to the first game tile at index 1.
        press(grid, container, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(grid, container, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.xiaomi.mibox.gamecenter.ui.gamedetail.GameDetailActivity", detail.getComponent().getClassName());
        // the first game of the list, whichever of the two it is
        assertTrue(Arrays.asList("101", "102").contains(detail.getStringExtra("gameId")));
    }

    @Test
    public void okAfterTheFocusedLastGameIsUpdatedOpensTheNewLastOne() throws Exception {
        startApp(90, 90, 102);
        UpgradeActivity activity = Robolectric.setupActivity(UpgradeActivity.class);
        UpgradeGridView grid = (UpgradeGridView) find(activity.getWindow().getDecorView(), UpgradeGridView.class);
        View container = grid.getItemContainer();
        // Two RIGHT presses put focus on index 2, the last game tile.
        press(grid, container, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(grid, container, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The order of the two outdated games is not fixed. The test reads which game the focused
        // tile shows and updates that package.
        boolean starfall = Screens.texts(grid.getItemContainer().getViewList().get(2)).contains("Starfall");
        String pkg = starfall ? "com.example.game.starfall" : "com.example.game.ironrunner";
        // the focused game is updated elsewhere; the system tells the app's manifest receiver
        Screens.install(app, pkg, starfall ? 100 : 101);
        // Calling the receiver directly with ACTION_PACKAGE_ADDED and EXTRA_REPLACING true reports
        // a replaced package. The package name rides in the URI after the package: scheme.
        new GlobalReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg))
                .putExtra(Intent.EXTRA_REPLACING, true));
        // Two views remain: index 0 and the other game. Focus was on the removed index 2, and the
        // OK below shows it moved to the new last tile.
        waitFor(() -> grid.getItemContainer().getViewList().size() == 2);

        press(grid, container, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        // If starfall (101) was removed, the remaining game is ironrunner (102), and the other way
        // round.
        assertEquals(starfall ? "102" : "101", detail.getStringExtra("gameId"));
    }

    @Test
    public void showsTheEmptyTextWithNothingBehind() throws Exception {
        // Versions 100 and 101 equal the catalog versions of starfall and ironrunner, so no game
        // is behind.
        startApp(100, 101);
        UpgradeActivity activity = Robolectric.setupActivity(UpgradeActivity.class);
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.text_game_update_empty)));
        // With an empty list the grid is set to GONE, not just left empty.
        assertEquals(View.GONE, find(activity.getWindow().getDecorView(), UpgradeGridView.class).getVisibility());
    }

    private static boolean downloading(String gameId) {
        // Returns null when no session exists for the id yet, for example before the first OK
        // press is handled.
        OperationSession session = DownloadSessionManager2.getInstance().getSession(gameId);
        return session != null && session.getStatus() == OperationSession.SessionState.Downloading;
    }

    /** A remote key as the grid gets it; keys closer than 200 ms apart are dropped, so it waits. */
    private static void press(UpgradeGridView grid, View container, int keyCode) throws InterruptedException {
        // A 10 ms margin over the window keeps a press from being dropped even when the previous
        // press returned at once.
        Thread.sleep(210);
        grid.onKey(container, keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Runs what the key handler posted to the main thread before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, Class<?> type) {
        // Searches depth-first with children in index order. It returns the first match, or null
        // when none is found.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        // Only a shown TextView whose whole text equals the string counts, so hidden views with
        // the same text are skipped.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows up to 1000 rounds of draining the looper and sleeping 10 ms, about 10 s of real
        // time, for work on other threads to post back. The assert after the loop fails the test
        // if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }


}
