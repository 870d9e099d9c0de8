/*
 * Tests the game-center content provider through a ContentResolver. Games built from JSON are
 * stored with update() on a game-id URI and read back by GameInfo.load. update() inserts a row the
 * first time and replaces it after that. A query on the category table returns the linked games'
 * columns in the order the links were stored.
 */
package com.xiaomi.mibox.gamecenter.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.xiaomi.mibox.gamecenter.model.GameInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameCenterProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Every game built here has gameId 42 and only displayName varies; one asset of 1024 bytes and
     * one screenshot with a video action give load something to rebuild.
     */
    private static GameInfo game(String name) throws Exception {
        return new GameInfo(new JSONObject("{\"gameId\":\"42\",\"packageName\":\"com.example.game\",\"displayName\":\""
                + name + "\",\"versionCode\":7,\"assetList\":[{\"assetUrl\":\"data.zip\",\"assetSize\":1024}],"
                + "\"screenShot\":[{\"screenType\":2,\"url\":\"s.jpg\",\"action\":\"v.mp4\"}]}"));
    }

    /**
     * Counts the rows of an unfiltered query, then closes the cursor.
     */
    private int count(Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void gameWrittenByIdComesBackFromLoad() throws Exception {
        GameInfo stored = game("Racer");
        // No insert comes before this update, yet load finds the row.
        resolver.update(Uri.withAppendedPath(DbUris.GameTable.uri, "42"), stored.toContentValues(), null, null);

        GameInfo loaded = GameInfo.load(RuntimeEnvironment.getApplication(), "42");
        assertNotNull(loaded);
        // Equal content values show that the row round-trips whole; the asset size and the
        // screenshot video are checked through their getters as well.
        assertEquals(stored.toContentValues(), loaded.toContentValues());
        assertEquals("Racer", loaded.getDisplayName());
        assertEquals(1024, loaded.getSize());
        assertEquals("v.mp4", loaded.getScreenShots().get(0).videoPath);
    }

    @Test
    public void updatesOfGameAndTimeRowsInsertOnceThenReplace() throws Exception {
        Uri gameUri = Uri.withAppendedPath(DbUris.GameTable.uri, "42");
        resolver.update(gameUri, game("Racer").toContentValues(), null, null);
        resolver.update(gameUri, game("Racer 2").toContentValues(), null, null);
        assertEquals(1, count(DbUris.GameTable.uri));
        assertEquals("Racer 2", GameInfo.load(RuntimeEnvironment.getApplication(), "42").getDisplayName());

        ContentValues time = new ContentValues();
        time.put("list_type", "rank");
        time.put("type_id", "3");
        time.put("stamp_time", 100L);
        // Time rows are keyed by list_type and type_id. This update, with the same key, replaces
        // the stamp, so 100 becomes 200. The next one, with type_id 4, adds a second row, for 2
        // rows in all.
        resolver.update(DbUris.TimeTable.uri, time, null, null);
        time.put("stamp_time", 200L);
        resolver.update(DbUris.TimeTable.uri, time, null, null);
        time.put("type_id", "4");
        resolver.update(DbUris.TimeTable.uri, time, null, null);

        // Column 0 of timeColumns is the stamp time.
        Cursor c = resolver.query(DbUris.TimeTable.uri, DbColumns.timeColumns, "list_type='rank' and type_id=3", null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(200L, c.getLong(0));
        c.close();
        assertEquals(2, count(DbUris.TimeTable.uri));
    }

    @Test
    public void categoryListReadsItsGamesThroughTheViewInStoredOrder() throws Exception {
        for (String id : new String[] { "9", "5" }) {
            // Game 9 is stored before game 5, so stored order and id order differ.
            GameInfo g = new GameInfo(new JSONObject("{\"gameId\":\"" + id + "\"}"));
            resolver.update(Uri.withAppendedPath(DbUris.GameTable.uri, id), g.toContentValues(), null, null);
            ContentValues link = new ContentValues();
            link.put("game_id", id);
            link.put("category_id", "c1");
            resolver.insert(DbUris.CategoryTable.uri, link);
        }

        Cursor c = resolver.query(DbUris.CategoryTable.uri, DbColumns.gameColumns, "category_id=?", new String[] { "c1" }, null);
        c.moveToNext();
        // Column 2 holds the game's JSON in a form that decode turns back into text; the first row
        // is game 9, the first one stored.
        assertEquals("9", new JSONObject(unnamed.CacheCleanupPolicy.decode(c.getString(2))).getString("gameId"));
        c.moveToNext();
        // Column 1 holds the game id; the second row is game 5.
        assertEquals("5", c.getString(1));
        c.close();
    }
}
