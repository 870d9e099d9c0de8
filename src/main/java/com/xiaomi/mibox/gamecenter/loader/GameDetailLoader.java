/*
 * Loads the details of one game, first from its cached row and then from a signed, encrypted
 * request, and writes each network result back to that row. The cache task also stores the game it
 * read in the outer game field. The net task sends that game's stamp time when it is positive. In
 * onPreExecute each task copies the loader's gameId into its own field. Both tasks send
 * onPostExecute through deliverGame before the base delivery.
 */
package com.xiaomi.mibox.gamecenter.loader;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.xiaomi.mibox.gamecenter.db.DbColumns;
import com.xiaomi.mibox.gamecenter.db.DbUris;
import com.xiaomi.mibox.gamecenter.model.BackgroundExecutor;
import com.xiaomi.mibox.gamecenter.model.GameInfo;

import unnamed.ApiRequest;
import unnamed.ApiUrls;
import unnamed.CacheCleanupPolicy;

public class GameDetailLoader extends BaseLoader<GameDetailLoader.GameDetailResult> {
    private String gameId;
    /**
     * Sent as the from parameter only when it is non-empty.
     */
    private String from;
    /**
     * The game last read from the cache; buildRequest reads its stamp time.
     */
    private GameInfo game;
    private Context context;

    public GameDetailLoader(Context context, String gameId) {
        super(context);
        this.context = context;
        this.gameId = gameId;
    }

    @Override
    protected CursorTask createCursorTask() {
        return new GameDetailCacheTask();
    }

    @Override
    protected JsonTask createJsonTask() {
        return new GameDetailNetTask();
    }

    @Override
    protected boolean hasLoadedData() {
        return super.hasLoadedData() && result.game != null && result.game.isComplete();
    }

    public final class GameDetailResult {
        public GameInfo game;
        public String gameId;
    }

    protected class GameDetailNetTask extends JsonTask {

        private String gameId;

        protected GameDetailNetTask() {
            super();
        }

        @Override
        protected ApiRequest buildRequest() {
            // The stamp is 0 when the cache gave no game, and then no stampTime parameter is sent.
            long stamp = game != null ? game.getStampTime() : 0;
            ApiRequest request = new ApiRequest(ApiUrls.GAME_DETAIL);
            request.setSigned(true);
            request.setEncrypted(true);
            request.addParam("gameId", gameId);
            if (stamp > 0) {
                request.addParam("stampTime", "" + stamp);
            }
            if (!TextUtils.isEmpty(from))
                request.addParam("from", from);
            return request;
        }

        @Override
        protected GameDetailResult combine(GameDetailResult oldData, GameDetailResult newData) {
            saveGame(newData);
            return newData;
        }

        /**
         * Any non-null JSON gives a result. Its gameId is the one this task copied in
         * onPreExecute, not a value read from the response.
         */
        protected GameDetailResult parseGame(JSONObject json) {
            GameDetailResult result = null;
            if (json != null) {
                GameInfo game = new GameInfo(json);
                if (game != null) {
                    result = new GameDetailResult();
                    result.game = game;
                    result.gameId = gameId;
                }
            }
            return result;
        }

        @Override
        protected GameDetailResult parseResponse(JSONObject json) {
            return parseGame(json);
        }

        @Override
        protected void onPostExecute(GameDetailResult result) {
            deliverGame(result);
        }

        /**
         * Passes the result to the base onPostExecute; a subclass can override this step and still
         * be called from onPostExecute.
         */
        protected void deliverGame(GameDetailResult result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            gameId = GameDetailLoader.this.gameId;
        }

        /**
         * Updates the game's row, found by its id, with the game's content values. The update is a
         * one-operation batch run on a background thread, and any exception is dropped.
         */
        private void saveGame(final GameDetailResult result) {
            BackgroundExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    ContentValues values = new ContentValues();
                    ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
                    Builder op;

                    GameInfo entry = result.game;
                    values = entry.toContentValues();
                    op = ContentProviderOperation.newUpdate(Uri.withAppendedPath(DbUris.GameTable.uri, entry.getGameId()));
                    op.withValues(values);
                    opList.add(op.build());
                    try {
                        getContext().getContentResolver().applyBatch("com.xiaomi.mibox.gamecenter.dbcache", opList);
                    } catch (Throwable e) {
                    }
                }
            });
        }

    }

    protected class GameDetailCacheTask extends CursorTask {

        protected GameDetailCacheTask() {
            super();
        }

        private String gameId;

        @Override
        protected Cursor queryCursor() {
            // Queries the single row of this game, addressed by the id this task copied in
            // onPreExecute.
            return context.getContentResolver().query(Uri.withAppendedPath(DbUris.GameTable.uri, gameId), DbColumns.gameColumns, null, null, null);
        }

        @Override
        protected GameDetailResult parseCursor(Cursor cursor) {
            GameDetailResult result = null;
            if (cursor != null && !cursor.isClosed() && cursor.getCount() != 0) {
                GameInfo game = null;
                if (cursor.moveToFirst()) {
                    String gameJson = cursor.getString(2);
                    if (!TextUtils.isEmpty(gameJson)) {
                        try {
                            JSONObject json = new JSONObject(CacheCleanupPolicy.decode(gameJson));
                            if (json.has("gameId")) {
                                game = new GameInfo(json);
                                GameDetailLoader.this.game = game;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (game != null) {
                    result = new GameDetailResult();
                    result.game = game;
                    result.gameId = gameId;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(GameDetailResult result) {
            deliverGame(result);
        }

        protected void deliverGame(GameDetailResult result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            gameId = GameDetailLoader.this.gameId;
        }

    }

}
