/*
 * Loads one rank list of games, first from the local content-provider cache and then from the
 * signed rank-list API, page by page at 20 per page. RankCacheTask reads the cached rows for
 * rankId and decodes each row's JSON. RankNetTask builds the request, parses the response and
 * merges pages. Both tasks set lastCount, paged and lastId: paged tells whether a full page came
 * back, and lastId is sent as stampTime and stored as the rank's stamp. Only page 1 from the
 * network is written back to the cache, and it replaces the rank's rows.
 */
package com.xiaomi.mibox.gamecenter.loader;

import android.content.ContentProviderOperation;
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

import unnamed.ApiRequest;
import unnamed.AppConstants;
import unnamed.ApiUrls;
import unnamed.CacheCleanupPolicy;

import com.xiaomi.mibox.gamecenter.db.DbColumns;
import com.xiaomi.mibox.gamecenter.db.DbUris;
import com.xiaomi.mibox.gamecenter.model.BackgroundExecutor;
import com.xiaomi.mibox.gamecenter.model.GameInfo;

public class RankLoader extends BaseLoader<RankLoader.RankResult> {
	private String rankId;

	public RankLoader(Context context, String rankId) {
		super(context);
		this.rankId = rankId;
	}

	/**
	 * page is set only by the network parse, so a result built from the cache keeps page 0.
	 */
	public final class RankResult {
		int page;
		public ArrayList<GameInfo> games = new ArrayList();
	}

	@Override
	protected CursorTask createCursorTask() {
		return new RankCacheTask();
	}

	private class RankCacheTask extends CursorTask {
		@Override
		protected Cursor queryCursor() {
			return RankLoader
					.this
					.getContext()
					.getContentResolver()
					.query(DbUris.RankTable.uri, DbColumns.gameColumns,
							"rank_id=?",
							new String[] { RankLoader.this.rankId }, null);
		}

		protected RankResult loadRanks(Cursor resultCursor) {
			RankResult rankResult = null;
			// A missing, closed or empty cursor returns null without touching lastId or paged.
			if ((resultCursor == null) || (resultCursor.getCount() == 0)
					|| (resultCursor.isClosed())) {
				return rankResult;
			} else {
				ArrayList<GameInfo> gameList = new ArrayList(
						resultCursor.getCount());
				while (resultCursor.moveToNext()) {
					// Column 2 of gameColumns holds the game's JSON in encoded form, so it is
					// decoded before parsing. Rows that are blank, malformed or lack a gameId are
					// skipped rather than failing the whole load.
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
				if (CacheCleanupPolicy.isEmpty(gameList)) {

				} else {
					rankResult = new RankResult();
					rankResult.games = gameList;
					lastCount = gameList.size();
					// Fewer rows than the page size of 20 marks the end: 13 rows gives paged
					// false, and 20 gives true.
					if (lastCount < 20) {
						paged = false;
					} else {
						paged = true;
					}
				}
				// lastId comes from the last-entry record for ("rank", rankId) even when no row
				// parsed into a game; the pair's first value is unboxed into it.
				Pair<Long, String> rankPair = queryLastEntry("rank", rankId);
				lastId = rankPair.first;
			}
			return rankResult;
		}

		@Override
		protected RankResult parseCursor(Cursor resultCursor) {
			return loadRanks(resultCursor);
		}
	}

	@Override
	protected JsonTask createJsonTask() {
		return new RankNetTask();
	}

	private class RankNetTask extends JsonTask {

		@Override
		protected RankResult combine(RankResult current, RankResult more) {
			// A null or empty page is returned as it is, so nothing is saved or merged.
			if (more == null || CacheCleanupPolicy.isEmpty(more.games)) {
			} else {
				// Only the first page rewrites the cache, tagged with the lastId just parsed from
				// the response's lastTime.
				if (1 == page) {
					saveRanks(more.games, lastId, rankId);
				}
				// Page 1 replaces whatever was shown, and later pages append after the current
				// games. For example, 20 shown plus 20 on page 2 gives a 40-game list in that
				// order.
				if (current == null || CacheCleanupPolicy.isEmpty(current.games)
						|| 1 == page) {
				} else {
					ArrayList tmpGames = new ArrayList(32);
					tmpGames.addAll(current.games);
					tmpGames.addAll(more.games);
					more.games = tmpGames;
				}
			}
			return more;
		}

		protected RankResult parseRanks(JSONObject result) {
			RankResult rankResult = null;
			if (result == null || !result.has("gameList")) {
			} else {
				ArrayList<GameInfo> gameList = new ArrayList();
				// optLong yields 0 when lastTime is absent.
				lastId = result.optLong("lastTime");
				JSONArray gameArray = result.optJSONArray("gameList");
				if (gameArray == null) {
					return rankResult;
				} else {
					for (int i = 0; i < gameArray.length(); i++) {
						JSONObject gameJSO = gameArray.optJSONObject(i);
						GameInfo gameInfo = new GameInfo(gameJSO);
						gameList.add(gameInfo);
					}
				}
				if (CacheCleanupPolicy.isEmpty(gameList)) {

				} else {
					rankResult = new RankResult();
					rankResult.games = gameList;
					// The page number is stamped here so combine's caller can tell which page this
					// result answers.
					rankResult.page = page;
					lastCount = gameList.size();
					if (lastCount < 20) {
						paged = false;
					} else {
						paged = true;
					}
				}
			}
			return rankResult;
		}

		private void saveRanks(final ArrayList<GameInfo> games,
				final long stampTime, final String rankId) {
			BackgroundExecutor.execute(new Runnable() {
				public void run() {
					ContentValues values = new ContentValues();
					ArrayList ops = new ArrayList();
					ContentProviderOperation.Builder builder = null;

					// The batch runs on a background thread in this order: stamp the rank in the
					// time table, delete the rank's old rows, insert one rank row per game, then
					// update each game's own row. Deleting before inserting keeps rows from an
					// older fetch out of the list.
					values.put("stamp_time", stampTime);
					values.put("list_type", "rank");
					values.put("type_id", rankId);
					builder = ContentProviderOperation.newUpdate(
							DbUris.TimeTable.uri).withValues(values);
					ops.add(builder.build());

					builder = ContentProviderOperation.newDelete(
							DbUris.RankTable.uri).withSelection(
							"rank_id=?",
							new String[] { rankId });
					ops.add(builder.build());

					for (GameInfo game : games) {
						values.clear();
						values.put("game_id", game.getGameId());
						values.put("rank_id", rankId);
						builder = ContentProviderOperation.newInsert(
								DbUris.RankTable.uri).withValues(values);
						ops.add(builder.build());
					}
					for (GameInfo game : games) {
						values.clear();
						// toContentValues replaces the values reference, so the clear above only
						// empties the previous object.
						values = game.toContentValues();
						builder = ContentProviderOperation.newUpdate(
								Uri.withAppendedPath(DbUris.GameTable.uri,
										game.getGameId())).withValues(
								values);
						ops.add(builder.build());
					}
					// Any failure of the batch is discarded; the caller already holds its result,
					// because this runs asynchronously.
					try {
						getContext().getContentResolver()
								.applyBatch("com.xiaomi.mibox.gamecenter.dbcache", ops);
					} catch (Throwable e) {
					}
				}
			});
		}

		@Override
		protected RankResult parseResponse(JSONObject result) {
			return parseRanks(result);
		}

		@Override
		protected ApiRequest buildRequest() {
			// page and pageSize "20" must agree with the 20 used to set paged, and stampTime
			// carries lastId.
			ApiRequest request = new ApiRequest(ApiUrls.RANK_LIST);
			request.setSigned(true);
			request.addParam("rankId", rankId);
			request.addParam("platformId", AppConstants.PLATFORM_ID);
			request.addParam("page", "" + page);
			request.addParam("pageSize", "20");
			request.addParam("stampTime", lastId + "");
			request.addParam("supportBluetooth", "" + AppConstants.SUPPORT_BLUETOOTH);

			return request;
		}
	}

}
