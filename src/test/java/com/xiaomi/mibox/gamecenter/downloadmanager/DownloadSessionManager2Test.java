/*
 * Tests DownloadSessionManager2 from a game's download to its install or removal, with requests
 * landing in the shadow DownloadManager and game data coming from the server StandInServer starts.
 * setUp caches game 101 through GameDetailLoader, rebuilds the manager singleton, waits for its
 * repository and attaches a DownloadObserver whose updates fill states. Tests hold
 * HostDownloadManager.HALFWAY to keep a download at Downloading, then release it. They follow the
 * session to a silent install, the system installer, a failed fetch with its toast, a restart that
 * cannot read the host's records, or the removal of a data-pack game during its download.
 */
package com.xiaomi.mibox.gamecenter.downloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.loader.GameDetailLoader;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mitv.api.impl.widget.Toast;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ApiUrls;
import unnamed.AppConstants;
import unnamed.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadSessionManager2Test {
    private static final String GAME_ID = "101";
    private static final String PACKAGE = "com.example.game.starfall";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The statuses the observer received, in order; tests take the last one as the current status.
     */
    private final List<OperationSession.SessionState> states = new ArrayList<>();
    private DownloadManager downloadManager;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        ApiUrls.init(app);
        // the detail page caches the game before its button starts the download
        new GameDetailLoader(app, GAME_ID).startLoading();
        waitFor(() -> GameInfo.load(app, GAME_ID) != null, true);
        // Cleared only after the game is stored, so init builds this test's own manager; its
        // repository is set asynchronously, hence the wait that follows.
        ReflectionHelpers.setStaticField(DownloadSessionManager2.class, "instance", null);
        DownloadSessionManager2.init(app);
        waitFor(() -> ReflectionHelpers.getField(DownloadSessionManager2.getInstance(), "repository") != null, true);
        // Created and not kept, yet its updates still reach states; a null session is skipped.
        new DownloadObserver(app, GameInfo.load(app, GAME_ID)) {
            protected void onSessionUpdate(int gameId, OperationSession session) {
                if (session != null) {
                    states.add(session.getStatus());
                }
            }

            // There is no status to record when the game has no session.
            protected void onSessionMissing() {
            }
        };
        // The service where the download requests appear, read through its shadow for each request
        // and for their count.
        downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Broadcasts carry the live session, so the main thread is run only where the condition needs
     * it; after the wait it runs once, when the session's state holds still.
     */
    private static void waitFor(BooleanSupplier condition, boolean runMain) throws InterruptedException {
        // Up to 500 turns of 10 ms, about 5 s; the assertTrue after the loop fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            if (runMain) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
        // This idle delivers what was queued in the meantime, such as the observer updates that
        // are read just after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the download; the host is held halfway until the session shows it downloading. */
    private OperationSession startDownload() throws Exception {
        // Holding HALFWAY keeps the host transfer from finishing while the asserts run; finally
        // releases it, so the download can complete after this method returns.
        HostDownloadManager.HALFWAY.lock();
        try {
            // findSession alone starts the download: nothing else is called before the wait for
            // Downloading.
            OperationSession session = DownloadSessionManager2.getInstance().findSession(GAME_ID);
            // The main looper is not run, since the status is read from the session object, which
            // changes without it.
            waitFor(() -> session.getStatus() == OperationSession.SessionState.Downloading, false);
            assertEquals(OperationSession.SessionState.Downloading, states.get(states.size() - 1));
            // The host request carries game 101's APK address.
            assertEquals("http://file.playhub.example/download/starfall.apk", request(session).getUri().toString());
            return session;
        } finally {
            HostDownloadManager.HALFWAY.unlock();
        }
    }

    private ShadowDownloadManager.ShadowRequest request(OperationSession session) {
        return request(session.getDownloadId());
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        // The request's shadow exposes its URI, destination and status.
        return Shadow.extract(shadowOf(downloadManager).getRequest(id));
    }

    private void installPackage() {
        // Adds the game's package to the package manager, as a finished install would.
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = 100;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void installsSilentlyOnceTheDownloadCompletes() throws Exception {
        // Together with the granted INSTALL_PACKAGES permission, this selects the silent install
        // the test name describes.
        AppConstants.canInstallSilently = true;
        shadowOf(app).grantPermissions("android.permission.INSTALL_PACKAGES");
        OperationSession session = startDownload();

        installPackage();
        // the installer's answer waits for the main thread
        waitFor(() -> session.getStatus() == OperationSession.SessionState.Installing, false);
        // The host's request is gone once the session has finished.
        waitFor(() -> shadowOf(downloadManager).getRequestCount() == 0, true);
        assertTrue(states.contains(OperationSession.SessionState.Installing));
        // Remove comes last, and the manager no longer holds the session.
        assertEquals(OperationSession.SessionState.Remove, states.get(states.size() - 1));
        assertNull(DownloadSessionManager2.getInstance().getSession(GAME_ID));
    }

    @Test
    public void handsTheApkToTheSystemInstallerWithoutInstallPermission() throws Exception {
        // Without silent install, the APK is handed to the system installer as an ACTION_VIEW
        // activity.
        AppConstants.canInstallSilently = false;
        OperationSession session = startDownload();

        // The download's destination, which the installer intent must carry as its data.
        Uri apk = request(session).getDestination();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, false);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk, installer.getData());

        // the user installs it
        installPackage();
        // The package-added broadcast, as the system would send after the user's install, lets the
        // session finish.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE)));
        waitFor(() -> shadowOf(downloadManager).getRequestCount() == 0, true);
        // The session object itself ends at Remove.
        assertEquals(OperationSession.SessionState.Remove, session.getStatus());
    }

    @Test
    public void failedDownloadEndsInDownloadFailWithItsMessage() throws Exception {
        // the TV toast shows its toasts on the thread that first makes one
        Toast.makeText(app, "", 0);
        // the file host is out of reach
        try (ServerSocket closed = new ServerSocket(0)) {
            // A port that is bound and closed at once, so the download cannot connect through the
            // proxy.
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // The failure must both set DownloadFail and drop the session from the manager; the main
        // looper is not run during this wait.
        OperationSession session = DownloadSessionManager2.getInstance().findSession(GAME_ID);
        try {
            waitFor(() -> session.getStatus() == OperationSession.SessionState.DownloadFail
                    && DownloadSessionManager2.getInstance().getSession(GAME_ID) == null, false);
        } finally {
            // Points the proxy back at a running server for later tests, even when the wait fails.
            StandInServer.start();
        }
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Runs the main looper until a window view, the toast, has been added.
        waitFor(() -> !windowManager.getViews().isEmpty(), true);
        // The observer's last status is DownloadFail, and no host request remains.
        assertEquals(OperationSession.SessionState.DownloadFail, states.get(states.size() - 1));
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
        ViewGroup toast = (ViewGroup) windowManager.getViews().get(0);
        // The toast's message is its last child, and it names the game.
        assertEquals("Starfall failed to download", ((TextView) toast.getChildAt(toast.getChildCount() - 1)).getText().toString());
        // a failure told again of the session already removed
        session.updateProgress(app, 0, 0, 0, OperationSession.SessionState.DownloadFail, null);
        // the TV toast's queue outlives the test: the toasts are let go
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    }

    @Test
    public void downloadsOutliveAStartThatCannotReadTheirRecords() throws Exception {
        // Locked here and again inside startDownload by this same thread, so startDownload's
        // unlock leaves it held and the download stays halfway through the restart.
        HostDownloadManager.HALFWAY.lock();
        try {
            OperationSession session = startDownload();
            // a fresh start finds the host's records out of reach for a moment
            ReflectionHelpers.setStaticField(DownloadSessionManager2.class, "instance", null);
            // Set before init, so the new manager's start meets host records it cannot read.
            HostDownloadManager.UNREADABLE = true;
            DownloadSessionManager2.init(app);
            // The new manager's repository must be ready before findSession is used on it.
            waitFor(() -> ReflectionHelpers.getField(DownloadSessionManager2.getInstance(), "repository") != null, true);
            // another game, asked for next, is queued after the first sync
            OperationSession other = DownloadSessionManager2.getInstance().findSession("102");
            // The queue order stays -1 until the session is queued.
            waitFor(() -> other.getQueueOrder() != -1, false);
            // The first game's session is still Downloading under the new manager, and its host
            // request still exists.
            assertEquals(OperationSession.SessionState.Downloading, DownloadSessionManager2.getInstance().getSession(GAME_ID).getStatus());
            assertNotNull(shadowOf(downloadManager).getRequest(session.getDownloadId()));
        } finally {
            HostDownloadManager.HALFWAY.unlock();
        }
        // and it goes on to the installer
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, false);
    }

    @Test
    public void removingADataPackGameStopsItsUnpacking() throws Exception {
        // Game 103 is stored first, as setUp does for game 101.
        new GameDetailLoader(app, "103").startLoading();
        waitFor(() -> GameInfo.load(app, "103") != null, true);
        OperationSession session;
        HostDownloadManager.HALFWAY.lock();
        try {
            session = DownloadSessionManager2.getInstance().findSession("103");
            // The download of game 103 has begun and is held halfway when removeSession is called.
            waitFor(() -> session.getStatus() == OperationSession.SessionState.Downloading, false);
            // the user removes the game; the host fetches its files all the same
            DownloadSessionManager2.getInstance().removeSession("103");
        } finally {
            HostDownloadManager.HALFWAY.unlock();
        }
        // Both the main file and the data pack, tracked by the patch download id, must finish at
        // the host.
        waitFor(() -> request(session).getStatus() == DownloadManager.STATUS_SUCCESSFUL
                && request(session.getPatchDownloadId()).getStatus() == DownloadManager.STATUS_SUCCESSFUL, true);
        // the unpacking of the removed game ends as cancelled
        try {
            assertEquals(40009, DownloadExtractor.extractPackage(app, session));
        } finally {
            // Deletes the install directory's deepest paths first, since Files.walk lists a
            // directory before its contents and a directory must be empty to be deleted.
            try (Stream<Path> files = Files.walk(Paths.get(GameInfo.load(app, "103").getInstallDir()))) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
    }
}
