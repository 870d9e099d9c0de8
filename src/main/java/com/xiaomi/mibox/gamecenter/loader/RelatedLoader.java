/*
 * Loads the games related to one gameId, first from cached rows keyed by main_game_id and then
 * from the signed related-games API. RelatedCacheTask decodes each cached row's JSON into a
 * GameInfo. RelatedNetTask sends only the gameId and parses gameList. Whenever the response holds
 * at least one game, it replaces the cached links in the background. The request carries no page
 * parameters, so one response holds the whole list.
 */
package com.xiaomi.mibox.gamecenter.loader;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiUrls;
import unnamed.CacheCleanupPolicy;

import com.xiaomi.mibox.gamecenter.db.DbColumns;
import com.xiaomi.mibox.gamecenter.db.DbUris;
import com.xiaomi.mibox.gamecenter.model.BackgroundExecutor;
import com.xiaomi.mibox.gamecenter.model.GameInfo;

public class RelatedLoader extends BaseLoader<RelatedLoader.RelatedResult> {

	private String gameId;

	/**
	 * games stays null unless a parse fills it, and both parsers return null rather than an empty
	 * result.
	 */
	public final class RelatedResult {
		public ArrayList<GameInfo> games;
	}

	public RelatedLoader(Context context, String gameId) {
		super(context);
		this.gameId = gameId;
	}

	@Override
	protected CursorTask createCursorTask() {
		return new RelatedCacheTask();
	}

	private class RelatedCacheTask extends CursorTask {
		@Override
		protected Cursor queryCursor() {
			return RelatedLoader
					.this
					.getContext()
					.getContentResolver()
					.query(DbUris.ReleatedGamesTable.uri, DbColumns.gameColumns,
							"main_game_id=?", new String[] { gameId }, null);
		}

		protected RelatedResult loadRelated(Cursor resultCursor) {
			RelatedResult relatedResult = null;
			// A missing, closed or empty cursor gives null.
			if ((resultCursor == null) || (resultCursor.isClosed())
					|| (resultCursor.getCount() == 0)) {
			} else {
				ArrayList<GameInfo> gameList = new ArrayList(
						resultCursor.getCount());
				while (resultCursor.moveToNext()) {
					// Column 2 carries the encoded game JSON; blank, malformed or gameId-less rows
					// are skipped.
					String gameJson = resultCursor
							.getString(2);
					if (!TextUtils.isEmpty(gameJson)) {
						try {
							JSONObject gameJSO = new JSONObject(
									CacheCleanupPolicy.decode(gameJson));
							if (gameJSO.has("gameId")) {
								GameInfo gameItem = new GameInfo(gameJSO);
								gameList.add(gameItem);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				if (!CacheCleanupPolicy.isEmpty(gameList)) {
					relatedResult = new RelatedResult();
					relatedResult.games = gameList;
				}
			}
			return relatedResult;
		}

		@Override
		protected RelatedResult parseCursor(Cursor resultCursor) {
			return loadRelated(resultCursor);
		}
	}

	@Override
	protected JsonTask createJsonTask() {
		return new RelatedNetTask();
	}

	private class RelatedNetTask extends JsonTask {

		protected RelatedResult parseRelated(JSONObject result) {
			RelatedResult relatedResult = null;
			if (result == null || !result.has("gameList")) {
			} else {
				ArrayList<GameInfo> gameList = new ArrayList();
				// lastId takes lastTime, or 0 when it is absent, though buildRequest does not send
				// it.
				lastId = result.optLong("lastTime");
				JSONArray gameArray = result.optJSONArray("gameList");
				if (gameArray == null) {
					return relatedResult;
				} else {
					for (int i = 0; i < gameArray.length(); i++) {
						JSONObject gameJSO = gameArray.optJSONObject(i);
						GameInfo gameInfo = new GameInfo(gameJSO);
						gameList.add(gameInfo);
					}
				}
				if (CacheCleanupPolicy.isEmpty(gameList)) {

				} else {
					relatedResult = new RelatedResult();
					relatedResult.games = gameList;
					// Every successful parse rewrites the cache for this gameId, not just a first
					// page.
					saveRelated(gameList);
				}
			}
			return relatedResult;
		}

		private void saveRelated(final ArrayList<GameInfo> games) {
			BackgroundExecutor.execute(new Runnable() {
				public void run() {
					ContentValues values = new ContentValues();
					ArrayList ops = new ArrayList();
					ContentProviderOperation.Builder builder = null;

					// Deleting all links for gameId first makes the inserts replace the cached
					// list instead of adding to it.
					builder = ContentProviderOperation.newDelete(
							DbUris.ReleatedGamesTable.uri).withSelection(
							"main_game_id=?",
							new String[] { gameId });
					ops.add(builder.build());

					values.clear();
					// The same values object is reused, and each put overwrites both keys, so
					// every insert gets exactly one main/related pair. Only link rows are written
					// here, not the games' details.
					for (GameInfo game : games) {
						values.put("main_game_id", gameId);
						values.put("related_game_id", game.getGameId());
						builder = ContentProviderOperation.newInsert(
								DbUris.ReleatedGamesTable.uri).withValues(
								values);
						ops.add(builder.build());
					}
					// Batch failures are swallowed.
					try {
						getContext().getContentResolver()
								.applyBatch("com.xiaomi.mibox.gamecenter.dbcache", ops);
					} catch (Throwable t) {
					}
				}
			});
		}

		@Override
		protected RelatedResult parseResponse(JSONObject result) {
			return parseRelated(result);
		}

		@Override
		protected ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest(ApiUrls.RELATED_GAMES);
			request.setSigned(true);
			request.addParam("gameId", gameId);

			return request;
		}
	}

}
