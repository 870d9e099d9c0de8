/*
 * Exercises the game detail page end to end. setUp replaces the download sessions and waits for
 * their repository; open builds GameDetailActivity for a game id and polls until its name shows.
 * The install tests click the action button and hold the host download halfway through
 * HostDownloadManager.HALFWAY, so the in-progress state can be seen. They then play the system
 * installer through installWhenAsked, which installs the package and broadcasts PACKAGE_ADDED so
 * the button turns to Open. Other tests check the count reported to the server, Open versus Update
 * against the installed version code, the pager intent, and view reuse in the rows.
 */
package com.xiaomi.mibox.gamecenter.ui.gamedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.xiaomi.mibox.gamecenter.downloadmanager.DownloadSessionManager2;
import com.xiaomi.mibox.gamecenter.downloadmanager.HostDownloadManager;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.model.ScreenShot;
import com.xiaomi.mibox.gamecenter.ui.Screens;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ApiRequest;
import unnamed.ApiUrls;

/**
 * The singletons are static, so each setUp replaces them, and earlier tests do not hand theirs on
 * to the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class GameDetailActivityTest {
    /**
     * The tests treat version code 100 as the catalog's for this game: 99 shows Update and 100
     * shows Open.
     */
    private static final String GAME_ID = "101";
    /**
     * The package of game 101. install() and installWhenAsked put it on the device under this
     * name.
     */
    private static final String PACKAGE = "com.example.game.starfall";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Screens.setUpApp();
        // the download sessions of this test's start (an earlier test's start made the one held)
        ReflectionHelpers.setStaticField(DownloadSessionManager2.class, "instance", null);
        // init fills the repository in the background. The wait below keeps a test from clicking
        // Install before the sessions exist.
        DownloadSessionManager2.init(app);
        Screens.waitFor(() -> ReflectionHelpers.getField(DownloadSessionManager2.getInstance(), "repository") != null);
    }

    private GameDetailActivity open() throws Exception {
        return open(GAME_ID, "Starfall");
    }

    /**
     * Polling for the name ensures the detail loader's result is on screen before a test reads or
     * clicks anything.
     */
    private GameDetailActivity open(String gameId, String name) throws Exception {
        Intent intent = new Intent(app, GameDetailActivity.class).putExtra("gameId", gameId);
        GameDetailActivity page = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
        Screens.waitFor(() -> Screens.texts(page).contains(name));
        return page;
    }

    /** The user's part in the system installer the app asks: the package is installed and the system tells of it. */
    private void installWhenAsked(String pkg, int versionCode) throws Exception {
        // The installer is started once the download ends, off the test's thread, so poll for a
        // recorded start. peek leaves the intent for the get below.
        Screens.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        // The installer intent is recognised by the APK MIME type.
        assertEquals("application/vnd.android.package-archive", installer.getType());
        Screens.install(app, pkg, versionCode);
        // The app learns of the install only through this broadcast, as on a device. Without it
        // the page keeps its pre-install state.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /**
     * Returns the first Button found depth-first, which is the page's action button (Install,
     * Update or Open).
     */
    private static Button button(GameDetailActivity page) {
        return Screens.find(page.getWindow().getDecorView(), Button.class);
    }

    /**
     * Unlike Screens.install, this also registers a launcher activity for the package, so Open has
     * a launch intent to start.
     */
    private void install(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        info.signatures = Screens.SIGNED;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void showsTheGameAndInstallDownloadsItMidwayToOpen() throws Exception {
        GameDetailActivity page = open();
        Screens.waitFor(() -> Screens.texts(page).contains("Iron Runner"));
        List<String> texts = Screens.texts(page);
        assertTrue(texts.toString(), texts.contains("1.0.0"));
        assertTrue(texts.contains("0.00MB"));
        assertTrue(texts.contains("Install"));

        // Looked up before the click so that the wait below can read its progress.
        ProgressBar progress = Screens.find(page.getWindow().getDecorView(), ProgressBar.class);
        // the host stops halfway through the file while the page is looked at
        HostDownloadManager.HALFWAY.lock();
        // The click happens while HALFWAY is held, so the download cannot finish before the 50%
        // state is seen.
        try {
            button(page).performClick();
            // The session for the game id exists right after the click, before any background work
            // completes.
            assertNotNull(DownloadSessionManager2.getInstance().getSession(GAME_ID));
            Screens.waitFor(() -> Screens.texts(page).contains("Downloading") && progress.getProgress() == 50);
        } finally {
            // Releasing the lock lets the host finish the file, after which the app asks for the
            // installer.
            HostDownloadManager.HALFWAY.unlock();
        }
        // Version code 100 equals the catalog's, so the page settles on Open rather than Update.
        installWhenAsked(PACKAGE, 100);
        Screens.waitFor(() -> Screens.texts(page).contains("Open"));
    }

    @Test
    public void installOfADataPackGameUnpacksItsDataBeforeTheInstaller() throws Exception {
        GameDetailActivity page = open("103", "Sky Pirates");
        button(page).performClick();
        installWhenAsked("com.example.game.skypirates", 102);
        // the data zip's one file, unpacked into the game's storage
        File storage = new File(GameInfo.load(app, "103").getInstallDir());
        assertTrue(new File(storage, "data/readme.txt").isFile());
        Screens.waitFor(() -> Screens.texts(page).contains("Open"));
        // Deletes the unpacked tree deepest-first: reverse path order puts children before their
        // parents, so each directory is empty when it is deleted.
        try (Stream<Path> files = Files.walk(storage.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    /** The game's download count as the server holds it. */
    private static long serverDownloadCount() {
        // Queries the server directly with a signed, encrypted GAME_DETAIL request, apart from the
        // page's own load.
        ApiRequest request = new ApiRequest(ApiUrls.GAME_DETAIL);
        request.setSigned(true);
        request.setEncrypted(true);
        request.addParam("gameId", GAME_ID);
        // getResult is read right after execute, so the request completes within the call. A
        // non-OK status fails the test first.
        assertEquals(ApiRequest.ResponseStatus.OK, request.execute());
        return request.getResult().optLong("downloadCount");
    }

    @Test
    public void secondOkWhileDownloadingSendsNothingMore() throws Exception {
        GameDetailActivity page = open();
        // Read before any key press, so the final assert can tell how many reports were sent.
        long count = serverDownloadCount();
        // the host stops halfway through the file, so the second OK comes during the download
        HostDownloadManager.HALFWAY.lock();
        try {
            // Uses the OK key instead of performClick, so the input takes the path a remote takes.
            Screens.press(page, KeyEvent.KEYCODE_DPAD_CENTER);
            Screens.waitFor(() -> Screens.texts(page).contains("Downloading"));
            // This second OK arrives while the download is in progress. It must start no second
            // download and send no second report.
            Screens.press(page, KeyEvent.KEYCODE_DPAD_CENTER);
        } finally {
            HostDownloadManager.HALFWAY.unlock();
        }
        // the count reports run one after another on the serial executor
        Screens.runTasks();
        // One DownloadManager request shows that there was no second download. A server count
        // raised by exactly one shows that a single report was sent.
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        assertEquals(count + 1, serverDownloadCount());
    }

    @Test
    public void buttonOpensTheInstalledGameOrOffersTheCatalogUpdate() throws Exception {
        // Version 99 is older than the catalog's, so the page offers Update.
        install(99);
        assertTrue(Screens.texts(open()).contains("Update"));

        // Installs the same package again with version 100, equal to the catalog's.
        install(100);
        GameDetailActivity page = open();
        assertTrue(Screens.texts(page).contains("Open"));
        // Open launches the installed game through the launcher filter that install() registered.
        button(page).performClick();
        assertEquals(PACKAGE, shadowOf(page).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void okOnAThumbnailOpensThePagerAtThatShot() throws Exception {
        GameDetailActivity page = open();
        ThumbListView thumbs = Screens.find(page.getWindow().getDecorView(), ThumbListView.class);
        ((ViewGroup) thumbs.getChildAt(0)).getChildAt(0).requestFocus();
        // The first thumbnail was focused by hand, as a device would do after layout. RIGHT moves
        // to the second shot, so the pager should open at index 1.
        Screens.press(page, KeyEvent.KEYCODE_DPAD_RIGHT);
        Screens.press(page, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent pager = shadowOf(page).getNextStartedActivity();
        assertEquals(ScreenShotActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(1, pager.getIntExtra("selected_position", -1));
        // The intent carries all of the game's shots (two here) and the image host, so the pager
        // needs no load of its own.
        List<ScreenShot> shots = pager.getParcelableArrayListExtra("screen_shots");
        assertEquals(2, shots.size());
        assertEquals("http://file.playhub.example", pager.getStringExtra("cdn"));
    }

    @Test
    public void rowsReuseTheirHiddenViewsWhenTheirListsGrowAgain() throws Exception {
        GameDetailActivity page = open();
        Screens.waitFor(() -> Screens.texts(page).contains("Iron Runner"));
        ThumbListView thumbs = Screens.find(page.getWindow().getDecorView(), ThumbListView.class);
        RelatedGameListView related = Screens.find(page.getWindow().getDecorView(), RelatedGameListView.class);
        GameInfo game = GameInfo.load(app, GAME_ID);
        // Refills both rows with count copies of one shot or one game, so only the number of items
        // changes between calls.
        IntConsumer show = count -> {
            thumbs.setScreenShots(new ArrayList<>(Collections.nCopies(count, game.getScreenShots().get(0))), game.getImageHost());
            related.setGames(new ArrayList<>(Collections.nCopies(count, game)));
        };
        show.accept(5);
        // Child counts after showing five. Shrinking to three and growing back to five must add no
        // views, which shows the hidden ones are reused.
        int thumbViews = strip(thumbs).getChildCount();
        int relatedViews = strip(related).getChildCount();
        show.accept(3);
        show.accept(5);
        assertEquals(thumbViews, strip(thumbs).getChildCount());
        assertEquals(relatedViews, strip(related).getChildCount());
    }

    /** The views of a row: its strip's children. */
    private static ViewGroup strip(ViewGroup row) {
        // A row's first child holds a strip whose children are the item views. This path follows
        // the row's layout and breaks if the layout changes.
        return (ViewGroup) ((ViewGroup) row.getChildAt(0)).getChildAt(0);
    }
}
