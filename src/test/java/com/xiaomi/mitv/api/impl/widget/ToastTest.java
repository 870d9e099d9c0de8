/*
 * Checks the queueing of this package's Toast, which shows itself by adding views to the window
 * manager. The texts on screen are read from Robolectric's shadow window manager. The main
 * looper's clock is moved to fixed times after the show calls. One test shows a short and a long
 * toast in turn and times when each appears and leaves. The other shows the same toast twice and
 * checks that it stays for a second turn.
 */
package com.xiaomi.mitv.api.impl.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToastTest {

    /**
     * Collects the text of every TextView that is a direct child of a window view. Each added
     * window view must be a ViewGroup, or the cast fails.
     */
    private static List<String> shownTexts(ShadowWindowManagerImpl windowManager) {
        List<String> texts = new ArrayList<>();
        for (View view : windowManager.getViews()) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof TextView) {
                    texts.add(((TextView) group.getChildAt(i)).getText().toString());
                }
            }
        }
        return texts;
    }

    private static void idleUntil(long uptime) {
        // Advances the looper by the gap from now to the given uptime, so checks can be placed at
        // absolute times after start. The target must be later than the current uptime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
    }

    @Test
    public void showsOneToastAtATimeInOrder() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl windowManager =
                Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));

        // Durations 0 and 1 select the short and the long kind, timed by the comments below.
        Toast.makeText(context, "first", 0).show();
        Toast.makeText(context, "second", 1).show();
        long start = SystemClock.uptimeMillis();
        // After the drain only the first toast is on screen, because the second waits for its
        // turn.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first"), shownTexts(windowManager));

        // the short toast stays 3 s, then the next one follows its exit animation
        idleUntil(start + 2900);
        assertEquals(List.of("first"), shownTexts(windowManager));
        // 3600 ms covers the 3 s stay plus the exit animation, so the second toast is up by then.
        idleUntil(start + 3600);
        assertEquals(List.of("second"), shownTexts(windowManager));

        // the long toast stays 5 s
        idleUntil(start + 8000);
        assertEquals(List.of("second"), shownTexts(windowManager));
        // The second toast came up between 2900 and 3600, so its 5 s stay ends after 7900. By 9000
        // the toast and its exit animation are gone.
        idleUntil(start + 9000);
        assertEquals(List.of(), shownTexts(windowManager));
    }

    @Test
    public void aToastShownTwiceStaysForItsSecondTurn() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl windowManager =
                Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));

        Toast again = Toast.makeText(context, "again", 0);
        again.show();
        again.show();
        long start = SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("again"), shownTexts(windowManager));
        // the second turn starts while the first one's exit animation still runs
        idleUntil(start + 3600);
        assertEquals(List.of("again"), shownTexts(windowManager));
        // Two shows give two 3 s turns. The second turn keeps the text on screen through 6000, and
        // it is gone by 7000.
        idleUntil(start + 6000);
        assertEquals(List.of("again"), shownTexts(windowManager));
        idleUntil(start + 7000);
        assertEquals(List.of(), shownTexts(windowManager));
    }
}
