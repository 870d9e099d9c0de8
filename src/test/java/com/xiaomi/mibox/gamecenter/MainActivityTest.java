/*
 * Drives MainActivity through Robolectric as a TV launcher starts it, and checks what the home
 * screen and its Mine tab show and start. setUp calls StandInServer.start and prepares the host.
 * launch resolves the launcher activity, builds and focuses it, waits for loader 0 and drains the
 * main looper. find, texts, card and tab then search the live view tree by type and visible text.
 * Tests assert on the views and on the intents the shadow activity records, so no other screen is
 * actually started.
 */
package com.xiaomi.mibox.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tv.ui.metro.view.RecommendCardView;
import com.xiaomi.mibox.gamecenter.loader.BaseLoader;
import com.xiaomi.mibox.gamecenter.ui.Screens;
import com.xiaomi.mibox.gamecenter.ui.mine.MineFragment;
import com.xiaomi.mibox.gamecenter.ui.mine.MineView;
import com.xiaomi.mibox.gamecenter.ui.plug.DownloadPlugActivity;
import com.xiaomi.mibox.gamecenter.ui.upgrade.UpgradeActivity;
import com.xiaomi.mibox.gamecenter.ui.upgrade.UpgradeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.AccountLoginManager;
import unnamed.StandInServer;

/**
 * The app's start as the launcher runs it on a TV (not in touch mode, the window focused, the app's
 * tasks on their own threads), against the content server stand-in. The host's parts a TV has: the
 * app's package is signed and /data has free space. showsTheHomeScreen is also the README's start
 * command: it prints what the screen shows and writes target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Kept so that showsTheHomeScreen can pause, stop and destroy the first activity before
     * launching again; each launch replaces both fields.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        Screens.signApp(RuntimeEnvironment.getApplication());
        // Registers /data with 2000000 blocks, 1000000 free and 1000000 available, so free-space
        // checks find room.
        ShadowStatFs.registerStats("/data", 2000000, 1000000, 1000000);
        // In touch mode only views focusable in touch mode can take focus, and the focused-tab
        // assertions depend on focus.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    }

    private void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // start is null when no activity of the package handles the launcher intent, and the next
        // line then throws.
        ResolveInfo start = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(start.activityInfo.packageName, start.activityInfo.name);
        // setup runs the activity through create, start, resume and becoming visible;
        // windowFocusChanged(true) then gives the window focus, so a view can hold focus.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup().windowFocusChanged(true);
        activity = controller.get();
        // Loader 0 does its work on another thread, so this polls through Screens.waitFor until it
        // is no longer loading; the cast assumes loader 0 is a BaseLoader.
        Screens.waitFor(() -> !((BaseLoader<?>) activity.getSupportLoaderManager().getLoader(0)).isLoading());
        idle();
    }

    /**
     * Drains the main looper twenty times with 20 ms pauses, about 400 ms in all, so results that
     * background threads post between passes also get handled.
     */
    private static void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Visits a parent before its children, depth first, so found lists views in tree order; texts
     * and card rely on that order.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private List<View> find(Class<?> type) {
        List<View> found = new ArrayList<View>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    /**
     * Joins every TextView's text under view with " | ", so a tile titled Account with the line
     * Not signed in gives "Account | Not signed in".
     */
    private static String texts(View view) {
        List<View> texts = new ArrayList<View>();
        collect(view, TextView.class, texts);
        StringBuilder line = new StringBuilder();
        for (View text : texts) {
            line.append(line.length() == 0 ? "" : " | ").append(((TextView) text).getText());
        }
        return line.toString();
    }

    private View card(String title) {
        for (View card : find(RecommendCardView.class)) {
            // A prefix match: "Action" would also pick a card titled "Action RPG" if that card
            // came first in tree order.
            if (texts(card).startsWith(title)) {
                return card;
            }
        }
        throw new AssertionError("no card " + title);
    }

    private TextView tab(String name) {
        for (View text : find(TextView.class)) {
            // contentEquals compares the CharSequence as text, and skipping direct children of a
            // card keeps a card title equal to a tab name from being taken for the tab.
            if (name.contentEquals(((TextView) text).getText()) && !(text.getParent() instanceof RecommendCardView)) {
                return (TextView) text;
            }
        }
        throw new AssertionError("no tab " + name);
    }

    private static void writeScreenshot(View view, String name) throws Exception {
        // Draws the view at its laid-out size into an ARGB bitmap; the target directory must
        // already exist, or FileOutputStream throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The first tab's cards under the focused first tab name, then the other tabs' names. */
    private void assertFirstTabShown() {
        assertTrue(tab("Featured").isFocused());
        tab("Categories");
        tab("Ranks");
        tab("Mine");
        // Exactly five cards on the first tab, and two of them are then found by title.
        assertEquals(5, find(RecommendCardView.class).size());
        card("Action");
        card("Game Hall");
    }

    @Test
    public void showsTheHomeScreen() throws Exception {
        launch();
        assertFirstTabShown();
        // a second start reads the tabs cached by the first
        controller.pause().stop().destroy();
        launch();
        assertFirstTabShown();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Tabs and cards: " + texts(screen));
        System.out.println("Focused: " + ((TextView) screen.findFocus()).getText());
        writeScreenshot(screen, "home-screen.png");
        // the remote's right key, three times, through the window as the TV delivers it
        for (int i = 0; i < 3; i++) {
            for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
                // Down and up go through ViewRootImpl, so focus search and the activity's key
                // handling run as for a real key press, not just on one view.
                screen.getViewRootImpl().dispatchInputEvent(new KeyEvent(action, KeyEvent.KEYCODE_DPAD_RIGHT));
            }
            idle();
        }
        // Three right presses move focus from Featured across Categories and Ranks to Mine.
        assertTrue(tab("Mine").isFocused());
        for (View tile : find(MineView.class)) {
            System.out.println("Mine tile: " + texts(tile));
        }
    }

    @Test
    public void cardsFollowTheirUri() throws Exception {
        launch();
        card("Action").performClick();
        // getNextStartedActivity takes the oldest recorded intent, so each click is checked
        // against the intent it started.
        Intent category = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, category.getAction());
        assertEquals(Uri.parse("migamecenter://category?cid=1"), category.getData());
        assertEquals("Action", category.getStringExtra("com.xiaomi.mibox.gamecenter.category_name"));

        // the hall app is not installed, so its card downloads it first
        card("Game Hall").performClick();
        Intent plug = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadPlugActivity.class.getName(), plug.getComponent().getClassName());
        assertEquals("http://file.playhub.example/download/hall-app.apk", plug.getStringExtra("apkUrl"));
    }

    @Test
    public void minePageShowsItsTilesAndOpensTheUpdates() throws Exception {
        // starfall is current, ironrunner is behind the catalog's version 101; the scan the
        // Application scheduled runs 1.5 s after its start
        Screens.install(RuntimeEnvironment.getApplication(), "com.example.game.starfall", 100);
        Screens.install(RuntimeEnvironment.getApplication(), "com.example.game.ironrunner", 90);
        // Moves the main looper clock on by 1.5 s so the scheduled scan is due; the loop then
        // waits up to 100 idle passes, about 40 s, for the upgrade list to fill.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        for (int i = 0; i < 100 && UpgradeManager.getInstance().getUpgradeList().isEmpty(); i++) {
            idle();
        }
        launch();
        tab("Mine").performClick();
        idle();

        List<View> tiles = find(MineView.class);
        assertEquals(2, tiles.size());
        assertEquals("Account | Not signed in", texts(tiles.get(0)));
        assertEquals("Updates | 1 game to update", texts(tiles.get(1)));
        tiles.get(1).performClick();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mineAccountTileShowsTheSignedInAccount() throws Exception {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("10001", "com.xiaomi");
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, RuntimeEnvironment.getApplication().getPackageName(), "token");
        accounts.setUserData(account, "fuid", "f-10001");
        accounts.setUserData(account, "nickname", "Player One");
        // Shown below as Balance: 12.34, so the tile reads the stored 1234 divided by 100.
        accounts.setUserData(account, "balance", "1234");
        accounts.setUserData(account, "avatar", "http://file.playhub.example/download/icon_a.png");
        // the manager is kept per process: this test's start makes it as a fresh process would
        ReflectionHelpers.setStaticField(AccountLoginManager.class, "instance", null);
        AccountLoginManager.init(RuntimeEnvironment.getApplication());
        launch();
        tab("Mine").performClick();
        idle();
        assertEquals("Player One | Balance: 12.34", texts(find(MineView.class).get(0)));
        // the avatar, the nickname and the balance each show whole within the tile
        ViewGroup tile = (ViewGroup) find(MineView.class).get(0);
        for (int i = 0; i < tile.getChildCount(); i++) {
            View part = tile.getChildAt(i);
            // A TextView must be at least one line tall and any other part at least one pixel
            // tall, and every part must end within the tile's height.
            int least = part instanceof TextView ? ((TextView) part).getLineHeight() : 1;
            assertTrue(i + ": " + part.getTop() + "-" + part.getBottom(),
                    part.isShown() && part.getHeight() >= least && part.getBottom() <= tile.getHeight());
        }
        writeScreenshot(tile, "mine-signed-in.png");
    }

    @Test
    public void mineGamepadTileFollowsConnectedGamepads() throws Exception {
        // the tile is there when the TV settings can add a gamepad
        ReflectionHelpers.setStaticField(MineFragment.class, "handleSupported", true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.xiaomi.mitv.settings";
        settings.activityInfo.name = "AddGamepadActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.xiaomi.mitv.settings.ADD_GAMEPAD"), settings);
        BluetoothInputDevice hid = new BluetoothInputDevice(RuntimeEnvironment.getApplication());
        // Handing the HID host proxy to the adapter shadow lets the page's profile proxy request
        // receive this object and its connection states.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HID_HOST, hid);
        launch();
        tab("Mine").performClick();
        idle();
        View gamepads = find(MineView.class).get(2);
        assertEquals("Gamepads | No gamepad connected", texts(gamepads));

        BluetoothDevice pad = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // 0x0508 has the peripheral major class and minor bits 0x08, which
        // LoadingViewFactory.isGamepad takes for a gamepad.
        shadowOf(pad).setBluetoothClass(new BluetoothClass(0x0508));
        // After this connect, idle lets the page's update run, and the tile then counts one
        // connected pad.
        hid.connect(pad);
        idle();
        assertEquals("Gamepads | 1 connected", texts(gamepads));

        Intent disconnect = new Intent(BluetoothInputDevice.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, pad)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        // The disconnect comes as the HID connection-state broadcast, not through the proxy, so
        // the tile must follow that broadcast back to none.
        RuntimeEnvironment.getApplication().sendBroadcast(disconnect);
        idle();
        assertEquals("Gamepads | No gamepad connected", texts(gamepads));
    }

}
