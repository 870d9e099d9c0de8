/*
 * Drives the category page at a 1920x1080 landscape size. Each test resolves a category deep link
 * to CategoryActivity, builds it, and polls its visible texts until the server's results reach the
 * views. One test pages down to the last row and opens a game's detail page. The other checks that
 * an unknown category id shows the empty text.
 */
package com.xiaomi.mibox.gamecenter.ui.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.xiaomi.mibox.gamecenter.ui.Screens;
import com.xiaomi.mibox.gamecenter.ui.gamedetail.GameDetailActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CategoryActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Screens.setUpApp();
    }

    private CategoryActivity open(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Checks that the manifest routes the link's scheme and host to CategoryActivity, not only
        // that the class can be built. If nothing matches, resolveActivity returns null and
        // getClassName throws instead of the assert failing.
        assertEquals(CategoryActivity.class.getName(),
                intent.resolveActivity(app.getPackageManager()).getClassName());
        return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheCategoryAndPagesAtTheLastRow() throws Exception {
        CategoryActivity page = open("migamecenter://category?cid=1");
        // The loader works off the main thread, so a single looper idle is not enough; poll until
        // the first game shows.
        Screens.waitFor(() -> Screens.texts(page).contains("Starfall"));
        List<String> texts = Screens.texts(page);
        assertTrue(texts.toString(), texts.contains("24,000"));
        assertTrue(texts.contains("0.00MB"));
        // The first load leaves Last Orbit out. It only appears after focus reaches the last row
        // and more games are loaded.
        assertTrue(!texts.contains("Last Orbit"));
        // Three DPAD_DOWN presses move focus down to the last row.
        for (int row = 0; row < 3; row++) {
            Screens.press(page, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        Screens.waitFor(() -> Screens.texts(page).contains("Last Orbit"));

        // OK on the focused game starts the detail page with that game's id as the gameId extra.
        Screens.press(page, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("116", detail.getStringExtra("gameId"));
    }

    @Test
    public void unknownCategoryShowsTheEmptyText() throws Exception {
        CategoryActivity page = open("migamecenter://category?cid=99");
        Screens.waitFor(() -> Screens.texts(page).contains("No games here yet"));
    }
}
