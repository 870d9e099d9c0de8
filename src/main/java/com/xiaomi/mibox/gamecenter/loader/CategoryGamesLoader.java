/*
 * Loads the games of one category page by page, first from the local cache and then from the
 * network. The cache task rebuilds the list from the JSON stored in each cached row. The net task
 * sends a signed request for the current page and stamp, parses the game list and merges it with
 * what is already loaded. Both tasks write the inherited lastId, lastCount and paged fields, so
 * the stamp read from the cache or from a response is the one the next request sends. Only a first
 * page is written back to the cache, on a background thread.
 */
package com.xiaomi.mibox.gamecenter.loader;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.xiaomi.mibox.gamecenter.db.DbColumns;
import com.xiaomi.mibox.gamecenter.db.DbUris;
import com.xiaomi.mibox.gamecenter.model.BackgroundExecutor;
import com.xiaomi.mibox.gamecenter.model.GameInfo;

import unnamed.ApiRequest;
import unnamed.ApiUrls;
import unnamed.AppConstants;
import unnamed.CacheCleanupPolicy;

public class CategoryGamesLoader extends BaseLoader<CategoryGamesLoader.CategoryGamesResult> {

    private static final String TAG = CategoryGamesLoader.class.getSimpleName();

    /**
     * classId and classType in the request come from these two values, and categoryId also selects
     * this category's cached rows.
     */
    private String categoryId;
    private String classType;

    public CategoryGamesLoader(Context context, String categoryId, String classType) {
        super(context);
        this.categoryId = categoryId;
        this.classType = classType;
    }

    @Override
    protected CursorTask createCursorTask() {
        return new CategoryGamesCacheTask();
    }

    @Override
    protected JsonTask createJsonTask() {
        return new CategoryGamesNetTask();
    }

    /**
     * Holds the games from one load. Only the network parse sets page, so a result rebuilt from
     * the cache keeps the default of zero.
     */
    public final class CategoryGamesResult {

        public int page;
        public ArrayList<GameInfo> games;

    }

    private class CategoryGamesNetTask extends JsonTask {

        @Override
        protected ApiRequest buildRequest() {
            // Each request asks for 20 games, and the parsers below use the same 20 to decide
            // whether more pages follow.
            ApiRequest request = new ApiRequest(ApiUrls.CATEGORY_GAMES);
            request.setSigned(true);
            request.addParam("classId", categoryId);
            request.addParam("classType", classType);
            // lastId is whatever stamp the cache parse or the previous network parse stored last.
            request.addParam("stampTime", "" + lastId);
            request.addParam("pageSize", "20");
            request.addParam("page", "" + page);
            request.addParam("platformId", AppConstants.PLATFORM_ID);
            request.addParam("supportBluetooth", String.valueOf(AppConstants.SUPPORT_BLUETOOTH));
            return request;
        }

        @Override
        protected CategoryGamesResult combine(CategoryGamesResult oldData, CategoryGamesResult newData) {
            if (newData != null && !CacheCleanupPolicy.isEmpty(newData.games)) {
                // saved db
                if (1 == page) {
                    // Only a first page reaches the cache, so the stored list never holds more
                    // than one page.
                    saveCategoryGames(newData.games, lastId, categoryId);
                }
                // append the new page to the games already loaded
                if (oldData != null && !CacheCleanupPolicy.isEmpty(oldData.games) && 1 != page) {
                    ArrayList<GameInfo> mixedList = new ArrayList<GameInfo>(32);
                    mixedList.addAll(oldData.games);
                    mixedList.addAll(newData.games);
                    newData.games = mixedList;
                }
            }
            return newData;
        }

        /**
         * Returns null when gameList is missing or when none of its entries parse. An entry that
         * throws is skipped. lastId is set from lastTime as soon as gameList exists, even if no
         * game parses; optLong gives 0 when lastTime is absent. paged stays true only for a full
         * page: 20 games keeps paging on, while 12 turns it off.
         */
        protected CategoryGamesResult parseCategoryPage(JSONObject json) {
            CategoryGamesResult result = null;
            if (json != null && json.has("gameList")) {
                ArrayList<GameInfo> games = new ArrayList<GameInfo>();
                lastId = json.optLong("lastTime");
                JSONArray gameArray = json.optJSONArray("gameList");
                if (gameArray == null)
                    return null;

                for (int i = 0; i < gameArray.length(); i++) {
                    try {
                        JSONObject gjson = gameArray.getJSONObject(i);
                        games.add(new GameInfo(gjson));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!CacheCleanupPolicy.isEmpty(games)) {
                    result = new CategoryGamesResult();
                    result.games = games;
                    result.page = page;

                    lastCount = games.size();
                    if (lastCount < 20) {
                        paged = false;
                    } else {
                        paged = true;
                    }
                }

            }
            return result;
        }

        @Override
        protected CategoryGamesResult parseResponse(JSONObject json) {
            return parseCategoryPage(json);
        }

        /**
         * Builds one batch and applies it on a background thread. The batch updates this list's
         * stamp in the time table, deletes the category's link rows, inserts one link row per
         * game, and then updates each game's own row. The delete comes before the inserts, so
         * afterwards the link rows list only this page. Any exception from the batch is caught and
         * dropped.
         */
        private void saveCategoryGames(final ArrayList<GameInfo> games, final long stamp, final String id) {
            BackgroundExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    ContentValues values = new ContentValues();
                    ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
                    Builder op;

                    // The provider's time-table update inserts or updates the row of this list
                    // type and id.
                    values.put("stamp_time", stamp);
                    values.put("list_type", "category");
                    values.put("type_id", id);
                    op = ContentProviderOperation.newUpdate(DbUris.TimeTable.uri).withValues(values);
                    opList.add(op.build());

                    op = ContentProviderOperation.newDelete(DbUris.CategoryTable.uri).withSelection("category_id=?", new String[] { categoryId });
                    opList.add(op.build());

                    for (GameInfo entry : games) {
                        values.clear();
                        values.put("game_id", entry.getGameId());
                        values.put("category_id", id);
                        op = ContentProviderOperation.newInsert(DbUris.CategoryTable.uri);
                        op.withValues(values);
                        opList.add(op.build());
                    }

                    for (GameInfo entry : games) {
                        values.clear();
                        values = entry.toContentValues();
                        // Each game row is addressed by appending the game's id to the game table
                        // URI.
                        op = ContentProviderOperation.newUpdate(Uri.withAppendedPath(DbUris.GameTable.uri, entry.getGameId()));
                        op.withValues(values);
                        opList.add(op.build());
                    }
                    try {
                        getContext().getContentResolver().applyBatch("com.xiaomi.mibox.gamecenter.dbcache", opList);
                    } catch (Throwable e) {
                    }
                }
            });
        }
    }

    private class CategoryGamesCacheTask extends CursorTask {

        @Override
        protected Cursor queryCursor() {
            // Selects the category's cached rows with the game column set; parseCursor reads the
            // stored game JSON from column 2 of that set.
            return getContext().getContentResolver().query(DbUris.CategoryTable.uri, DbColumns.gameColumns,
                    "category_id=?", new String[] { String.valueOf(categoryId) }, null);
        }

        @Override
        protected CategoryGamesResult parseCursor(Cursor cursor) {
            CategoryGamesResult result = null;
            if (cursor != null && !cursor.isClosed() && cursor.getCount() != 0) {
                ArrayList<GameInfo> games = new ArrayList<GameInfo>(cursor.getCount());
                while (cursor.moveToNext()) {
                    String gameJson = cursor.getString(2);
                    if (!TextUtils.isEmpty(gameJson)) {
                        try {
                            JSONObject json = new JSONObject(CacheCleanupPolicy.decode(gameJson));
                            if (json.has("gameId")) {
                                GameInfo game = new GameInfo(json);
                                games.add(game);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!CacheCleanupPolicy.isEmpty(games)) {
                    result = new CategoryGamesResult();
                    result.games = games;

                    lastCount = games.size();
                    if (lastCount < 20)
                        paged = false;
                    else
                        paged = true;
                }
                Pair<Long, String> entry = queryLastEntry("category", categoryId);
                lastId = entry.first;
            }
            return result;
        }
    }

}
