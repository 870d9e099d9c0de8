/*
 * Loads one subject's game list, with pictures, per-game summaries and a name, from two sources: a
 * network task that fetches JSON pages and a cursor task that rebuilds the list from
 * content-provider tables. Parsing a network response stores the list timestamp, CDN domain, page
 * count and paging flag in fields inherited from BaseLoader. Later pages are appended to the
 * earlier list. Page 1 is written back to the cache tables in one batch on a background executor.
 * The cache task reads that data back from the same tables, filtered by the same subject id.
 */
package com.xiaomi.mibox.gamecenter.loader;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.xiaomi.mibox.gamecenter.db.DbColumns;
import com.xiaomi.mibox.gamecenter.db.DbUris;
import com.xiaomi.mibox.gamecenter.model.BackgroundExecutor;
import com.xiaomi.mibox.gamecenter.model.GameInfo;

import unnamed.ApiRequest;
import unnamed.AppConstants;
import unnamed.ApiUrls;
import unnamed.CacheCleanupPolicy;

public class SubjectGameLoader extends BaseLoader<SubjectGameLoader.SubjectInfo> {

    /**
     * Subject id sent as subId; it is also the subject_id and type_id key of every row this loader
     * writes or queries.
     */
    private String subjectId;

    public SubjectGameLoader(Context context, String subId) {
        super(context);
        subjectId = subId;
        // Turns on BaseLoader's cursor path, so the SubjectCacheTask from createCursorTask can
        // supply cached data.
        setCursorTaskEnabled(true);
    }

    /**
     * Result holder. games and summaries are set only when at least one game was read. The cache
     * path never sets page, so it stays 0.
     */
    public final class SubjectInfo {
        public ArrayList<GameInfo> games;
        public HashMap<String, String> summaries; //key:gameid,value:提示语
        public String subName;
        public int page;////从1开始,0表示无
        public String bigPicUrl; //专题大图
        public String cdnDomain; //图片CDN域名
        public String fuzzyPicUrl; //模糊图
        public String bgPicUrl; //背景图

    }

    @Override
    protected CursorTask createCursorTask() {
        return new SubjectCacheTask();
    }

    @Override
    protected JsonTask createJsonTask() {
        return new SubjectNetTask();
    }

    /**
     * Fetches one page, parses it into a SubjectInfo and merges it with the previous result.
     */
    private class SubjectNetTask extends JsonTask {

        @Override
        protected ApiRequest buildRequest() {
            ApiRequest request = new ApiRequest(ApiUrls.SUBJECT);
            request.setCacheEnabled(true);
            request.addParam("page", String.valueOf(page));
            // Page size 20 matches the threshold in parseSubject that decides whether another page
            // exists.
            request.addParam("pageSize", "20");
            request.addParam("subId", subjectId);
            request.addParam("platformId", AppConstants.PLATFORM_ID);
            request.addParam("supportBluetooth", String.valueOf(AppConstants.SUPPORT_BLUETOOTH));
            request.addParam("stampTime", "-1");
            return request;
        }

        @Override
        protected SubjectInfo combine(SubjectInfo old, SubjectInfo result) {
            // A null result (every empty or malformed page parses to null) is returned as is, so
            // nothing is cached and no merge happens.
            if (result == null || CacheCleanupPolicy.isEmpty(result.games)) return result;
            //缓存db
            if (1 == page) {
                // Only the first page is cached, so the tables hold at most the first 20 games of
                // a subject.
                saveToDb(result);
            }
            // For later pages the old games come first; e.g. 20 cached plus 20 new gives a list of
            // 40. On page 1 the new result replaces the old one.
            if (old != null && !CacheCleanupPolicy.isEmpty(old.games)
                    && 1 != page) {
                ArrayList<GameInfo> games = new ArrayList<GameInfo>(32);
                games.addAll(old.games);
                games.addAll(result.games);
                result.games = games;
            }
            return result;
        }

        @Override
        protected SubjectInfo parseResponse(JSONObject json) {
            return parseSubject(json);
        }

        protected SubjectInfo parseSubject(JSONObject json) {
            // A response without a gameList key yields null, which combine passes through.
            if (json == null || !json.has("gameList")) return null;
            SubjectInfo subject = null;
            ArrayList<GameInfo> list = new ArrayList<GameInfo>();
            HashMap<String, String> summaries = new HashMap<String, String>(); //简介
            // The list timestamp and CDN domain are kept in the inherited lastId and listCdnDomain
            // fields; saveToDb takes them at its call and writes them into the time table.
            lastId = json.optLong("lastTime");
            listCdnDomain = json.optString("cdnDomain"); //当前的CDN域名
            JSONArray array = json.optJSONArray("gameList");
            if (array == null) {
                return null;
            }
            // Each entry becomes a GameInfo, and its summary is stored under that game's id; a
            // repeated id keeps the later summary.
            for (int i = 0; i < array.length(); i++) {
                JSONObject data = array.optJSONObject(i);
                GameInfo gameInfo = new GameInfo(data);
                list.add(gameInfo);
                summaries.put(gameInfo.getGameId(), data.optString("summary"));
            }
            subject = new SubjectInfo();
            subject.cdnDomain = json.optString("cdnDomain");
            subject.bigPicUrl = json.optString("bigPicUrl");
            subject.fuzzyPicUrl = json.optString("fuzzyPicUrl");
            subject.bgPicUrl = json.optString("bgPicUrl");
            // Copied from the inherited page counter, so this result records which page it came
            // from.
            subject.page = page;
            if (!CacheCleanupPolicy.isEmpty(list)) {
                lastCount = list.size();
                // A full page of 20 keeps paging on; e.g. 13 games means this was the last page.
                if (lastCount < 20) {
                    paged = false;//最后一页，不加载更多
                } else {
                    paged = true;
                }
                subject.subName = json.optString("subName");
                subject.games = list;
                subject.summaries = summaries;
            } else {
                // An empty page after loading started stops paging and marks lastCount as -1; the
                // null result then leaves the earlier list untouched in combine.
                if (page > 0) {
                    // lastCount of -1 lets callers tell an empty follow-up page from a page of
                    // games.
                    paged = false;
                    lastCount = -1;
                }
                subject = null;
            }
            return subject;
        }

        /**
         * lastId and listCdnDomain are copied before scheduling, so the background write uses this
         * response's values even if a later parse changes the fields.
         */
        private void saveToDb(final SubjectInfo subject) {
            final long stampTime = lastId;
            final String cdnDomain = listCdnDomain;
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Operations run in order: time row, old game links removed, new links
                    // inserted, old list row removed, new list row inserted, then each game row
                    // updated, all in one applyBatch call.
                    ContentValues v = new ContentValues();
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    //新的cdnDomain
                    v.put("cdn_domain", cdnDomain);
                    //新的时间戳
                    v.put("stamp_time", stampTime);
                    v.put("list_type", "subject");
                    v.put("type_id", subjectId);
                    v.put("sub_name", subject.subName);
                    // The provider's time-table update inserts or updates the row of this list
                    // type and id.
                    ops.add(ContentProviderOperation.newUpdate(DbUris.TimeTable.uri)
                            .withValues(v)
                            .build());
                    //删除对应的游戏关联subject_id=subjectId
                    String where = "subject_id" + "=?";
                    // Deleting before inserting replaces a cached first page rather than adding to
                    // it.
                    ops.add(ContentProviderOperation.newDelete(DbUris.SubjectTable.uri)
                            .withSelection(where, new String[] { subjectId })
                            .build());
                    //插入关联的游戏数据
                    HashMap<String, String> summaries = subject.summaries;
                    String gid, summary;
                    // One link row per game; subject_data carries the summary that readGames later
                    // reads from column 3.
                    for (GameInfo gameInfo : subject.games) {
                        v.clear();
                        v.put("subject_id", subjectId);
                        gid = gameInfo.getGameId();
                        v.put("game_id", gid);
                        summary = summaries.get(gid);
                        v.put("subject_data", summary);
                        ops.add(ContentProviderOperation.newInsert(DbUris.SubjectTable.uri)
                                .withValues(v)
                                .build());
                    }
                    //删除列表中对应的subject_id=subjectId
                    where = "subject_id" + "=?";
                    // Delete-then-insert keeps one list row per subject, holding the picture URLs
                    // and CDN domain.
                    ops.add(ContentProviderOperation.newDelete(DbUris.SubjectListTable.uri)
                            .withSelection(where, new String[] { subjectId })
                            .build());
                    //插入到列表
                    v.clear();
                    v.put("subject_id", subjectId);
                    v.put("big_pic", subject.bigPicUrl);
                    v.put("fuzzy_pic", subject.fuzzyPicUrl);
                    v.put("bg_pic", subject.bgPicUrl);
                    v.put("cdn_domain", subject.cdnDomain);
                    ops.add(ContentProviderOperation.newInsert(DbUris.SubjectListTable.uri)
                            .withValues(v)
                            .build());
                    //添加到游戏数据列表
                    for (GameInfo gameInfo : subject.games) {
                        v.clear();
                        // v now refers to the object toContentValues returns, so the clear on the
                        // next pass acts on that object.
                        v = gameInfo.toContentValues();
                        ops.add(ContentProviderOperation.newUpdate(
                                Uri.withAppendedPath(DbUris.GameTable.uri, gameInfo.getGameId()))
                                .withValues(v)
                                .build());
                    }
                    //执行操作
                    try {
                        // Any failure of the batch is caught here, so the background run ends
                        // without changing the result already delivered.
                        getContext().getContentResolver()
                                .applyBatch("com.xiaomi.mibox.gamecenter.dbcache", ops);
                    } catch (Throwable e) {
                    }
                }
            });
        }
    }

    /**
     * Rebuilds a SubjectInfo from the subject link table, the time table and the subject list
     * table, in that order.
     */
    private class SubjectCacheTask extends CursorTask {

        @Override
        protected Cursor queryCursor() {
            // 查询一次专题游戏
            String where = "subject_id" + "=?";
            // Link rows for this subject only; the column set comes from
            // DbColumns.gameSubjectColumns.
            Cursor cursor = getContext().getContentResolver()
                    .query(DbUris.SubjectTable.uri, DbColumns.gameSubjectColumns,
                            where, new String[] { subjectId }, null);
            return cursor;
        }

        @Override
        protected SubjectInfo parseCursor(Cursor cursor) {
            return readGames(cursor);
        }

        protected SubjectInfo readGames(Cursor cursor) {
            // A missing, closed or empty cursor gives null, the same value an empty network page
            // gives.
            if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) return null;
            SubjectInfo subjectInfo = null;
            ArrayList<GameInfo> list = new ArrayList<GameInfo>(cursor.getCount());
            HashMap<String, String> summaries = new HashMap<String, String>(); //简介
            //读取专题
            String json = null;
            JSONObject jobject;
            GameInfo gameInfo;
            while (cursor.moveToNext()) {
                // Column 2 holds the game JSON, stored in an encoded form that
                // CacheCleanupPolicy.decode reverses before parsing. Empty rows are skipped.
                json = cursor.getString(2);
                if (TextUtils.isEmpty(json)) continue;
                try {
                    jobject = new JSONObject(CacheCleanupPolicy.decode(json));
                    // Rows whose JSON lacks gameId are skipped. A row that fails to parse is
                    // logged and skipped, and the loop goes on.
                    if (jobject.has("gameId")) {
                        gameInfo = new GameInfo(jobject);
                        list.add(gameInfo);
                        summaries.put(gameInfo.getGameId(), cursor.getString(3));
                    }
                    json = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // If no row produced a game the result is null, and the time and picture lookups below
            // are skipped.
            if (!CacheCleanupPolicy.isEmpty(list)) {
                subjectInfo = new SubjectInfo();
                subjectInfo.games = list;
                subjectInfo.summaries = summaries;
            } else {
                subjectInfo = null;
            }
            if (subjectInfo != null) {
                //读取其它
                Cursor c = null;
                try {
                    // The list type is a literal in the selection; only the subject id is bound as
                    // an argument.
                    String where = "list_type" + "='"
                            + "subject" + "' and "
                            + "type_id" + "=?";
                    c = getContext().getContentResolver()
                            .query(DbUris.TimeTable.uri, DbColumns.timeColumns,
                                    where, new String[] { subjectId }, null);
                    if (c != null) {
                        // Only the first matching time row is used; it restores lastId,
                        // listCdnDomain and the subject name stored with the cached list.
                        if (c.moveToNext()) {
                            lastId = c.getLong(0);
                            subjectInfo.subName = c.getString(3);
                            listCdnDomain = c.getString(1);
                        }
                        c.close();
                        // Nulling after close stops the finally block from closing the cursor a
                        // second time.
                        c = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            if (subjectInfo != null) {
                // Picture URLs and the CDN domain are filled in only when cached games were found.
                readSubjectPics(subjectInfo);
            }
            return subjectInfo;
        }

        /**
         * Takes columns 2 to 5 of the first list row for this subject. If there is no row, the
         * four fields stay null.
         */
        private void readSubjectPics(SubjectInfo subjectInfo) {
            Cursor c = null;
            try {
                //读取专门专题相关信息
                String where = "subject_id"
                        + "=?";
                c = getContext().getContentResolver().query(DbUris.SubjectListTable.uri, DbColumns.subjectListColumns,
                        where, new String[] { subjectId }, null);
                if (c != null) {
                    if (c.moveToNext()) {
                        subjectInfo.bigPicUrl = c.getString(2);
                        subjectInfo.fuzzyPicUrl = c.getString(3);
                        subjectInfo.bgPicUrl = c.getString(4);
                        subjectInfo.cdnDomain = c.getString(5);
                    }
                    c.close();
                    c = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }
}
