/*
 * Tests the dialog shown before a game that wants a gamepad is opened. Its button row holds an
 * open-anyway button and a connect button. setUpApp, shared with the other operator tests, does
 * the app's start-up and registers a launcher activity for an example game package, so a launch
 * intent for it resolves. The connect test plays out the settings screen's result: a cancel keeps
 * the dialog open and launches nothing, while an OK launches the game and finishes the dialog.
 */
package com.xiaomi.mibox.gamecenter.ui.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.xiaomi.mibox.gamecenter.AppHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

import unnamed.AccountLoginManager;
import unnamed.DrawableCache;

@RunWith(RobolectricTestRunner.class)
public class CheckHandlerDialogTest {
    /**
     * The package the dialogs are told to launch. setUpApp registers its main activity.
     */
    static final String GAME = "com.example.padgame";

    /** What the application's start sets up for every page, and an installed game to open. */
    static void setUpApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets up the singletons that the application's start would. Each test calls this before
        // building any activity.
        AppHandler.initialize(app);
        DrawableCache.init(app);
        AccountLoginManager.init(app);
        ComponentName game = new ComponentName(GAME, GAME + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The launcher filter on GAME's Main activity is what lets a launch intent for the package
        // be found. The tests expect each started intent's package to be GAME.
        pm.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(game, launcher);
    }

    static Button button(View view, int index) {
        // Index 0 is open anyway and index 1 is connect, inside the root's third child. This path
        // follows the dialog's layout.
        return (Button) ((ViewGroup) ((ViewGroup) view).getChildAt(2)).getChildAt(index);
    }

    @Before
    public void setUp() {
        setUpApp();
    }

    private CheckHandlerDialog open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckHandlerDialog.class);
        intent.putExtra("package_name", GAME);
        return Robolectric.buildActivity(CheckHandlerDialog.class, intent).setup().get();
    }

    @Test
    public void openAnywayLaunchesTheGame() {
        CheckHandlerDialog dialog = open();
        View root = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        button(root, 0).performClick();
        assertEquals(GAME, shadowOf(dialog).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void connectOpensGamepadSettingsAndLaunchesOnSuccess() {
        CheckHandlerDialog dialog = open();
        View root = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        button(root, 1).performClick();
        ShadowActivity shadow = shadowOf(dialog);
        Intent settings = shadow.getNextStartedActivity();
        // The connect button opens the system's gamepad settings by action, not the app's own
        // pairing dialog.
        assertEquals("com.xiaomi.mitv.settings.ADD_GAMEPAD", settings.getAction());

        // A canceled result must neither finish the dialog nor launch the game.
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(dialog.isFinishing());
        assertEquals(null, shadow.getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the failure toast comes and goes

        // An OK for the same request then launches the game and finishes the dialog, so a failed
        // attempt does not block a retry.
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(GAME, shadow.getNextStartedActivity().getComponent().getPackageName());
        assertTrue(dialog.isFinishing());
    }
}
