package com.xiaomi.mibox.gamecenter.ui.gamedetail;

import static org.junit.Assert.assertEquals;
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
        Thread.sleep(300);
        Screens.press(page, keyCode);
    }

    @Test
    public void opensAtTheChosenShotAndLeftRightMoveIt() throws Exception {
        Screens.setUpApp();
        ArrayList<ScreenShot> shots = new ArrayList<>();
        for (String url : new String[] {"shot_1.png", "shot_2.png", "shot_3.png"}) {
            shots.add(new ScreenShot(new JSONObject().put("screenType", 1).put("url", url)));
        }
        Intent intent = new Intent().putParcelableArrayListExtra("screen_shots", shots)
                .putExtra("cdn", "http://file.playhub.example").putExtra("selected_position", 1);
        ScreenShotActivity page = Robolectric.buildActivity(ScreenShotActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ScreenShotListView list = (ScreenShotListView) root.getChildAt(0);
        // the screen's first focus, which a device gives the strip after the first layout
        list.getChildAt(0).requestFocus();
        // the arrows: left, right
        assertEquals(1, list.getAlpha(), 0);
        assertEquals(ScreenLayout.screenWidth, list.getScrollX());
        assertEquals(1, root.getChildAt(1).getAlpha(), 0);
        assertEquals(1, root.getChildAt(2).getAlpha(), 0);

        press(page, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, root.getChildAt(1).getAlpha(), 0);
        assertEquals(0, root.getChildAt(2).getAlpha(), 0);

        press(page, KeyEvent.KEYCODE_DPAD_LEFT);
        press(page, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, root.getChildAt(1).getAlpha(), 0);
        assertEquals(1, root.getChildAt(2).getAlpha(), 0);
    }
}
