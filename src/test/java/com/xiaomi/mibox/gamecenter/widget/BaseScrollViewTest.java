/*
 * Checks that BaseScrollView asks its ItemClickListener for more data only once key focus reaches
 * its last row. Twelve games are set in a plain activity and every loadMore call is counted. The
 * first DPAD_DOWN must not ask yet, and the second must ask exactly once.
 */
package com.xiaomi.mibox.gamecenter.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;

import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.model.ImageRequest;
import com.xiaomi.mibox.gamecenter.ui.ItemClickListener;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DrawableCache;

@RunWith(RobolectricTestRunner.class)
public class BaseScrollViewTest {

    /**
     * Counts loadMore calls. It is an instance field so the anonymous listener can change it.
     */
    private int pagesAsked;

    @Test
    public void asksForTheNextPageWhenFocusReachesTheLastRow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DrawableCache.init(context);
        ImageRequest.init(context);
        ArrayList<GameInfo> games = new ArrayList<GameInfo>();
        for (int i = 0; i < 12; i++) {
            games.add(new GameInfo(new JSONObject().put("gameId", "g" + i).put("displayName", "Game " + i)));
        }
        Activity activity = Robolectric.setupActivity(Activity.class);
        BaseScrollView scrollView = new BaseScrollView(activity);
        activity.setContentView(scrollView);
        scrollView.setOnLoaderControl(new ItemClickListener() {
            public void onItemClick(GameInfo item, int index) {
            }

            public boolean loadMore() {
                pagesAsked++;
                return true;
            }
        });
        scrollView.setGames(games, false);
        // Runs work the view posted while taking the games, before any key is dispatched.
        shadowOf(Looper.getMainLooper()).idle();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // One step down leaves focus in the second of the three rows, so no page is requested yet.
        assertEquals(0, pagesAsked);
        // 12 tiles make three rows; the second step down lands on tile 10 in the last one.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(1, pagesAsked);
    }
}
