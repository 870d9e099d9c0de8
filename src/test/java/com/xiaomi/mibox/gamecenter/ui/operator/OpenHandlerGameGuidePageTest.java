/*
 * Tests the guide page for games that want a gamepad. setUp does the shared start-up and opens the
 * page for the example game. The page's button row holds connect now (index 0) and no gamepad
 * (index 1). The first leads through AddHandlerDialog to launching the game; the second opens
 * PictureActivity and closes the guide.
 */
package com.xiaomi.mibox.gamecenter.ui.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.xiaomi.mibox.gamecenter.ui.PictureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OpenHandlerGameGuidePageTest {
    private OpenHandlerGameGuidePage guide;

    @Before
    public void setUp() {
        CheckHandlerDialogTest.setUpApp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenHandlerGameGuidePage.class);
        intent.putExtra("package_name", CheckHandlerDialogTest.GAME);
        guide = Robolectric.buildActivity(OpenHandlerGameGuidePage.class, intent).setup().get();
    }

    private ViewGroup buttons() {
        ViewGroup root = (ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        // The buttons are the root's second child. The indexes follow the page's layout.
        return (ViewGroup) root.getChildAt(1);
    }

    @Test
    public void noGamepadOpensThePicturePage() {
        buttons().getChildAt(1).performClick();
        Intent picture = shadowOf(guide).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), picture.getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // The picture intent is built into a real activity to check its content; its root must
        // hold exactly one child view.
        PictureActivity page = Robolectric.buildActivity(PictureActivity.class, picture).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, root.getChildCount());
    }

    @Test
    public void connectNowLaunchesTheGameOnceAGamepadIsAdded() {
        buttons().getChildAt(0).performClick();
        ShadowActivity shadow = shadowOf(guide);
        Intent pairing = shadow.getNextStartedActivity();
        assertEquals(AddHandlerDialog.class.getName(), pairing.getComponent().getClassName());
        // An OK result with an empty intent is enough: the guide launches the game without needing
        // the device extra.
        shadow.receiveResult(pairing, Activity.RESULT_OK, new Intent());
        assertEquals(CheckHandlerDialogTest.GAME, shadow.getNextStartedActivity().getComponent().getPackageName());
        assertTrue(guide.isFinishing());
    }
}
