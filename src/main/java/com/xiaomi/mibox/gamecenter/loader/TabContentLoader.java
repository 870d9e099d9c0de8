/*
 * Loads the content of one tab, a list of rows that each carry a list of pictures, from the cached
 * copy of the last response and then from the network. Both parsers flatten the rows into
 * ContentItem entries, one per picture, and give each entry a side from a running line count. When
 * the network task's response produces items, it replaces the tab's cached row with the whole
 * response, so the cache parser later reads JSON of the same shape. The stamp stored with that row
 * becomes lastId, which the next request sends as stampTime.
 */
package com.xiaomi.mibox.gamecenter.loader;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.xiaomi.mibox.gamecenter.db.DbColumns;
import com.xiaomi.mibox.gamecenter.db.DbUris;
import com.xiaomi.mibox.gamecenter.model.BackgroundExecutor;
import com.xiaomi.mibox.gamecenter.model.ContentItem;

import unnamed.ApiRequest;
import unnamed.ApiUrls;
import unnamed.AppConstants;
import unnamed.CacheCleanupPolicy;

public class TabContentLoader extends BaseLoader<TabContentLoader.TabContentResult> {

    private String tabId;

    public TabContentLoader(Context context, String id) {
        super(context);
        this.tabId = id;
    }

    @Override
    protected CursorTask createCursorTask() {
        return new TabContentCacheTask();
    }

    @Override
    protected JsonTask createJsonTask() {
        return new TabContentNetTask();
    }

    /**
     * Holds the parsed items together with the JSON they came from; items starts as an empty list.
     */
    public static final class TabContentResult {

        public JSONObject json;
        public ArrayList<ContentItem> items = new ArrayList<ContentItem>();

    }

    private class TabContentNetTask extends JsonTask {

        /**
         * The last response given to parseContent; combine saves this JSON and nothing taken from
         * the result.
         */
        private JSONObject lastJson;

        @Override
        protected ApiRequest buildRequest() {
            ApiRequest request = new ApiRequest(ApiUrls.TAB_CONTENT);
            request.setSigned(true);
            request.addParam("id", tabId);
            request.addParam("platformId", AppConstants.PLATFORM_ID);
            request.addParam("supportBluetooth", String.valueOf(AppConstants.SUPPORT_BLUETOOTH));
            request.addParam("stampTime", "" + lastId);
            return request;
        }

        @Override
        protected TabContentResult combine(TabContentResult oldData, TabContentResult newData) {
            if (newData != null && !CacheCleanupPolicy.isEmpty(newData.items))
                saveContent(lastJson);
            return newData;
        }

        /**
         * Returns null for null JSON, a missing list, or any row without piclist, even when
         * earlier rows parsed. A row that is not an object throws and the catch skips it. A
         * picture that fails to parse ends its row, but the items already added from that row
         * stay.
         */
        protected TabContentResult parseContent(JSONObject json) {
            TabContentResult result = null;
            ArrayList<ContentItem> items = new ArrayList<ContentItem>();
            if (json != null) {
                lastJson = json;
                result = new TabContentResult();
                result.json = lastJson;
                JSONArray list = json.optJSONArray("list");
                if (list == null)
                    return null;
                // counts the lines across all rows; odd and even lines alternate sides
                int screenLine = 0;
                for (int i = 0; i < list.length(); i++) {
                    try {
                        JSONObject obj = list.getJSONObject(i);
                        JSONArray picList = obj.optJSONArray("piclist");
                        if (picList == null)
                            return null;
                        for (int j = 0; j < picList.length(); j++) {
                            int isRight = 0;
                            // Each picture gets its own ContentItem built from the row object, so
                            // every picture repeats the row's fields.
                            ContentItem ci = new ContentItem(obj);
                            if (ci.type.equals("3")) {
                                if (j == 0)
                                    screenLine++;
                                isRight = (screenLine % 2) == 0 ? 1 : 0;
                                ci.parsePic(picList.getJSONObject(j), isRight, j);
                            } else if (ci.type.equals("2") || ci.type.equals("5")) {
                                screenLine++;
                                isRight = (screenLine % 2) == 0 ? 1 : 0;
                                ci.parsePic(picList.getJSONObject(j), isRight, j);
                            } else
                                ci.parsePic(picList.getJSONObject(j), isRight, j);

                            items.add(ci);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                result.items = items;
            }
            return result;
        }

        @Override
        protected TabContentResult parseResponse(JSONObject json) {
            return parseContent(json);
        }

        /**
         * Replaces the tab's cached row: deletes any row for this tab, then inserts one that holds
         * the full response text with its lastTime as stamp_time. Both steps run as one batch on a
         * background thread, and any exception is dropped.
         */
        private void saveContent(final JSONObject data) {
            BackgroundExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    ContentValues values = new ContentValues();
                    ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
                    Builder op;

                    op = ContentProviderOperation.newDelete(DbUris.BasecardTable.uri).withSelection("tab_id=?", new String[] { tabId });
                    opList.add(op.build());

                    values.clear();
                    values.put("tab_id", tabId);
                    // optLong gives 0 when lastTime is absent.
                    values.put("stamp_time", data.optLong("lastTime"));
                    values.put("data", data.toString());
                    op = ContentProviderOperation.newInsert(DbUris.BasecardTable.uri);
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

    private class TabContentCacheTask extends CursorTask {

        @Override
        protected Cursor queryCursor() {
            // Selects the cached row of this tab; parseCursor reads only the first row.
            return getContext().getContentResolver().query(DbUris.BasecardTable.uri, DbColumns.basecardColumns, "tab_id=?", new String[] { tabId },
                    null);
        }

        @Override
        protected TabContentResult parseCursor(Cursor cursor) {
            TabContentResult result = null;
            ArrayList<ContentItem> items = new ArrayList<ContentItem>();
            if (cursor != null) {
                int screenLine = 0;
                result = new TabContentResult();
                if (cursor.moveToFirst()) {
                    String data = cursor.getString(cursor.getColumnIndex("data"));
                    lastId = cursor.getLong(cursor.getColumnIndex("stamp_time"));
                    try {
                        JSONObject json = new JSONObject(data);
                        JSONArray list = json.optJSONArray("list");
                        if (list != null) {
                            for (int i = 0; i < list.length(); i++) {
                                // As in the network parse, a row that is not an object is skipped.
                                JSONObject obj = list.optJSONObject(i);
                                if (obj == null)
                                    continue;
                                JSONArray picList = obj.optJSONArray("piclist");
                                if (picList == null)
                                    return null;
                                for (int j = 0; j < picList.length(); j++) {
                                    int isRight = 0;
                                    ContentItem ci = new ContentItem(obj);
                                    if (ci.type.equals("3")) {
                                        if (j == 0)
                                            screenLine++;
                                        isRight = (screenLine % 2) == 0 ? 1 : 0;
                                        ci.parsePic(picList.getJSONObject(j), isRight, j);
                                    } else if (ci.type.equals("2") || ci.type.equals("5")) {
                                        screenLine++;
                                        isRight = (screenLine % 2) == 0 ? 1 : 0;
                                        ci.parsePic(picList.getJSONObject(j), isRight, j);
                                    } else
                                        ci.parsePic(picList.getJSONObject(j), isRight, j);
                                    items.add(ci);
                                }
                            }
                            result.json = json;
                            result.items = items;
                            return result;
                        }
                        // Reached only when the stored JSON has no list.
                        result = null;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

    }

}
