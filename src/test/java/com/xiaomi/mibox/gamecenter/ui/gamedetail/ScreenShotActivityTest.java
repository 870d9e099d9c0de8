/*
 * Drives the screenshot pager, which is opened with an intent carrying ScreenShot items, the image
 * host as cdn, and a start position. open builds the shots, starts the activity and runs 300 ms of
 * main-looper time. press sleeps in real time first, because the pager ignores keys that come too
 * quickly. The tests read the strip's scroll offset, which is one screen width per shot, and the
 * alpha of the left and right arrows, which hide at either end.
 */
package com.xiaomi.mibox.gamecenter.ui.gamedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.model.ScreenShot;
import com.xiaomi.mibox.gamecenter.ui.Screens;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ScreenShotActivityTest {
    /** The pager drops a key that comes within 250 ms (wall clock) of the last one. */
    private static void press(ScreenShotActivity page, int keyCode) throws InterruptedException {
        // The looper's fake clock does not count for this window, so a real sleep is needed. At
        // 300 ms it is past the 250 ms limit, so each press is taken.
        Thread.sleep(300);
        Screens.press(page, keyCode);
    }

    /** The pager on the given shots, opened at one of them. */
    private static ScreenShotActivity open(int shots, int position) throws Exception {
        // Each test opens its own pager, so the app is set up here rather than in a @Before.
        Screens.setUpApp();
        ArrayList<ScreenShot> list = new ArrayList<>();
        for (int i = 1; i <= shots; i++) {
            // Each shot gets screenType 1 and a distinct url, numbered from shot_1.png upward.
            list.add(new ScreenShot(new JSONObject().put("screenType", 1).put("url", "shot_" + i + ".png")));
        }
        Intent intent = new Intent().putParcelableArrayListExtra("screen_shots", list)
                .putExtra("cdn", "http://file.playhub.example").putExtra("selected_position", position);
        ScreenShotActivity page = Robolectric.buildActivity(ScreenShotActivity.class, intent).setup().get();
        // Runs posted work that is due within 300 ms, so the pager has settled before the test
        // checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return page;
    }

    /** The page's strip: its root's first child, before the arrows. */
    private static ScreenShotListView strip(ScreenShotActivity page) {
        // The layout's root sits inside android.R.id.content. The strip is the root's first child,
        // and the arrows are at indexes 1 and 2.
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        return (ScreenShotListView) root.getChildAt(0);
    }

    @Test
    public void opensAtTheChosenShotAndLeftRightMoveIt() throws Exception {
        ScreenShotActivity page = open(3, 1);
        ScreenShotListView list = strip(page);
        ViewGroup root = (ViewGroup) list.getParent();
        // the screen's first focus, which a device gives the strip after the first layout
        list.getChildAt(0).requestFocus();
        // the arrows: left, right
        assertEquals(1, list.getAlpha(), 0);
        // The offset is position × ScreenLayout.screenWidth, so opened at position 1 the strip is
        // scrolled one screen width.
        assertEquals(ScreenLayout.screenWidth, list.getScrollX());
        assertEquals(1, root.getChildAt(1).getAlpha(), 0);
        assertEquals(1, root.getChildAt(2).getAlpha(), 0);

        // RIGHT moves to the last shot (index 2). The right arrow, child 2, fades to 0 and the
        // left one stays.
        press(page, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, root.getChildAt(1).getAlpha(), 0);
        assertEquals(0, root.getChildAt(2).getAlpha(), 0);

        // Two LEFT presses go from index 2 to 0, the first shot, where only the right arrow shows.
        press(page, KeyEvent.KEYCODE_DPAD_LEFT);
        press(page, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, root.getChildAt(1).getAlpha(), 0);
        assertEquals(1, root.getChildAt(2).getAlpha(), 0);
    }

    @Test
    public void aJumpFromALaterShotLandsOnItsPage() throws Exception {
        // Opened at shot 2 of 3, the offset is 2 × screenWidth. setSelectedPos(1) must scroll back
        // to one width and not keep the larger offset.
        ScreenShotListView list = strip(open(3, 2));
        assertEquals(2 * ScreenLayout.screenWidth, list.getScrollX());
        list.setSelectedPos(1);
        assertEquals(ScreenLayout.screenWidth, list.getScrollX());
    }

    @Test
    public void okOnAGameWithoutShotsOpensNothing() throws Exception {
        // Even with no shots, the strip has a child to focus. OK on it must start no activity.
        ScreenShotActivity page = open(0, 0);
        strip(page).getChildAt(0).requestFocus();
        press(page, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
