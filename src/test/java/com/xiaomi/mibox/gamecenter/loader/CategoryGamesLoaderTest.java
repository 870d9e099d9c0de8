/*
 * Drives CategoryGamesLoader against the server that StandInServer.start() runs. Each result the
 * registered listener delivers is collected, and the main looper is pumped until the loader
 * reports a finished load. The first load registers both listeners and calls startLoading, and
 * later loads reuse those listeners and call forceLoad, so load(loader, true) has to come before
 * any load(loader, false). The paging test checks that page two is appended after page one's 20
 * games, and the unknown-category test checks that no result is delivered at all.
 */
package com.xiaomi.mibox.gamecenter.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xiaomi.mibox.gamecenter.model.GameInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CategoryGamesLoaderTest {

    /**
     * Every result handed to the registered listener, in order; the tests read the last entry as
     * the loader's current data.
     */
    private final List<CategoryGamesLoader.CategoryGamesResult> delivered = new ArrayList<>();
    /**
     * Reset at the start of each load so that a finish from an earlier load cannot end the next
     * wait early.
     */
    private boolean done;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    private void load(CategoryGamesLoader loader, boolean first) throws InterruptedException {
        done = false;
        if (first) {
            loader.registerListener(0, (l, data) -> delivered.add(data));
            loader.setListener(new ResultListener() {
                public void onStatusChanged(boolean hasData, boolean loading) {
                }

                public void onLoadStarted(boolean hasData) {
                }

                public void onLoadFinished(boolean hasData, boolean pending) {
                    // A true pending means another load is still queued, so only a finish with
                    // nothing pending ends the wait.
                    done = !pending;
                }
            });
            loader.startLoading();
        } else {
            loader.forceLoad();
        }
        // Polls up to 1000 rounds of about 10 ms, running queued main-looper tasks each round so
        // that callbacks posted there can run; the assertion below fails the test if no finished
        // load was reported.
        for (int i = 0; i < 1000 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done);
    }

    private static List<String> ids(CategoryGamesLoader.CategoryGamesResult result) {
        List<String> ids = new ArrayList<>();
        for (GameInfo game : result.games) {
            ids.add(game.getGameId());
        }
        return ids;
    }

    @Test
    public void pagesThroughTheCategoryGames() throws Exception {
        CategoryGamesLoader loader = new CategoryGamesLoader(RuntimeEnvironment.getApplication(), "1", "0");
        load(loader, true);
        List<String> page1 = ids(delivered.get(delivered.size() - 1));
        assertEquals(20, page1.size());
        assertEquals("101", page1.get(0));
        assertTrue(loader.hasMore());

        // The next page is fetched by the forceLoad inside load(loader, false), which also waits
        // for it.
        loader.loadNextPage();
        load(loader, false);
        List<String> both = ids(delivered.get(delivered.size() - 1));
        // The first 20 ids are unchanged, so page two is appended rather than replacing page one;
        // the single extra id 121 follows them, and hasMore turns false.
        assertEquals(page1, both.subList(0, 20));
        assertEquals(List.of("121"), both.subList(20, both.size()));
        assertFalse(loader.hasMore());
    }

    @Test
    public void unknownCategoryDeliversNoGames() throws Exception {
        CategoryGamesLoader loader = new CategoryGamesLoader(RuntimeEnvironment.getApplication(), "99", "0");
        load(loader, true);
        // load still had to see a finished load, so an unknown category finishes without
        // delivering any result and leaves result null.
        assertTrue(delivered.isEmpty());
        assertNull(loader.result);
    }
}
