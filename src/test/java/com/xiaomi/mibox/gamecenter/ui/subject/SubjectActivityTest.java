/*
 * Drives SubjectActivity on a landscape 1920x1080 screen through view intents. Each intent is
 * resolved against the manifest first, so both the http link form and the app's own scheme are
 * shown to reach it. The tests cover the first page and paging by focus. They also cover reopening
 * a subject after its games reached the SubjectTable content provider, and the empty text for an
 * unknown subject.
 */
package com.xiaomi.mibox.gamecenter.ui.subject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;

import com.xiaomi.mibox.gamecenter.db.DbUris;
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
public class SubjectActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Screens.setUpApp();
    }

    private SubjectActivity open(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        assertEquals(SubjectActivity.class.getName(),
                intent.resolveActivity(app.getPackageManager()).getClassName());
        return Robolectric.buildActivity(SubjectActivity.class, intent).setup().get();
    }

    @Test
    public void albumLinkShowsTheSubjectAndPagesAtTheLastRow() throws Exception {
        // This is an http link carrying the subject id as a query parameter. The resolve check in
        // open proves the manifest accepts it as well as the custom scheme used in the last test.
        SubjectActivity page = open("http://catalog.example/album?id=2");
        Screens.waitFor(() -> Screens.texts(page).contains("Starfall"));
        List<String> texts = Screens.texts(page);
        assertTrue(texts.toString(), texts.contains("24,000"));
        assertTrue(texts.contains("0.00MB"));
        assertFalse(texts.contains("Word Tower"));
        for (int row = 0; row < 3; row++) {
            Screens.press(page, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        Screens.waitFor(() -> Screens.texts(page).contains("Word Tower"));

        Screens.press(page, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("116", detail.getStringExtra("gameId"));
    }

    @Test
    public void subjectOpenedAgainListsItsGamesFromTheCache() throws Exception {
        SubjectActivity first = open("http://catalog.example/album?id=2");
        Screens.waitFor(() -> Screens.texts(first).contains("Starfall"));
        // the first visit's games are in the cache
        Screens.waitFor(() -> {
            // Polls the provider for a row of subject 2 whose data column is not null. The second
            // open therefore starts only after the first visit's games were written, so it runs
            // with the cached row present.
            try (Cursor c = app.getContentResolver().query(DbUris.SubjectTable.uri, null,
                    "subject_id=? and data is not null", new String[] { "2" }, null)) {
                return c.getCount() > 0;
            }
        });
        // A new activity instance for the same subject; it must still list Starfall now that the
        // cache row exists.
        SubjectActivity again = open("http://catalog.example/album?id=2");
        Screens.waitFor(() -> Screens.texts(again).contains("Starfall"));
    }

    @Test
    public void unknownSubjectShowsTheEmptyText() throws Exception {
        SubjectActivity page = open("migamecenter://misubject/99");
        Screens.waitFor(() -> Screens.texts(page).contains("No games here yet"));
    }
}
