/*
 * Checks key selection in HorizontalScrollListView using an anonymous subclass that supplies plain
 * 100-pixel views instead of game tiles and reports the selected index to the listener. Three
 * items are added and the row is focused. A LEFT followed by three RIGHTs ends on index 2, which
 * OK reports. One more LEFT then moves the selection to 1.
 */
package com.xiaomi.mibox.gamecenter.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.xiaomi.mibox.gamecenter.model.GameInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.DrawableCache;

@RunWith(RobolectricTestRunner.class)
public class HorizontalScrollListViewTest {

    /**
     * Stays -1 until the listener reports, so an OK that reports nothing fails the first assert.
     */
    private int reported = -1;

    private static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void leftAndRightMoveTheSelectionWithinTheRowAndOkReportsIt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DrawableCache.init(activity.getApplicationContext());
        HorizontalScrollListView list = new HorizontalScrollListView(activity) {
            protected int getItemWidth() {
                return 100;
            }

            // Fills the base class's listLayout and itemViews for indexes from addFrom up to, but
            // not including, addTo.
            protected void addItemViews(int addFrom, int addTo) {
                for (int i = addFrom; i < addTo; i++) {
                    View item = new View(getContext());
                    listLayout.addView(item, new LinearLayout.LayoutParams(100, 100));
                    itemViews.put(i, item);
                }
            }

            // Passes a null game because these items carry no GameInfo; only the index is checked.
            protected void notifyItemSelected() {
                selectionListener.onItemSelected(null, selectedIndex);
            }
        };
        list.addItemViews(0, 3);
        // itemCount is set directly to match the three views added above.
        list.itemCount = 3;
        activity.setContentView(list);
        // Focuses the row's layout so that dispatched keys reach the list.
        list.listLayout.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is set only after the looper drains, so any report made during setup is not
        // recorded.
        list.setOnItemSelectedListener(new HorizontalScrollListView.OnItemSelectedListener() {
            public void onItemSelected(GameInfo game, int index) {
                reported = index;
            }
        });

        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, reported);
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, reported);
    }
}
