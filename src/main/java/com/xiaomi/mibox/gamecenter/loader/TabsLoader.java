/*
 * Loads the list of tabs, first from the tab table sorted by sort descending and then from a
 * signed request that carries the last stamp. A network result that has tabs replaces the whole
 * tab table on a background thread. It is then merged with the tabs already loaded: the old tabs
 * first, followed by the new tabs whose id was not already present. Each parsed tab is given the
 * response's last_time, and that value is saved with it.
 */
package com.xiaomi.mibox.gamecenter.loader;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.xiaomi.mibox.gamecenter.db.DbColumns;
import com.xiaomi.mibox.gamecenter.db.DbUris;
import com.xiaomi.mibox.gamecenter.model.BackgroundExecutor;
import com.xiaomi.mibox.gamecenter.model.TabInfo;

import unnamed.ApiRequest;
import unnamed.ApiUrls;
import unnamed.CacheCleanupPolicy;

public class TabsLoader extends BaseLoader<TabsLoader.TabsResult> {

    public TabsLoader(Context context) {
        super(context);
    }

    @Override
    protected CursorTask createCursorTask() {
        return new TabsCacheLoader();
    }

    @Override
    protected JsonTask createJsonTask() {
        return new TabsNetworkLoader();
    }

    protected class TabsCacheLoader extends CursorTask {

        @Override
        protected Cursor queryCursor() {
            return getContext().getContentResolver().query(DbUris.TabTable.uri, DbColumns.tabColumns, null, null, "sort DESC");
        }

        @Override
        protected TabsResult parseCursor(Cursor cursor) {
            ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
            if (cursor.moveToFirst()) {
                do {
                    tabs.add(new TabInfo(cursor));
                } while (cursor.moveToNext());
            }
            TabsResult result = null;
            if (!CacheCleanupPolicy.isEmpty(tabs)) {
                result = new TabsResult();
                result.tabs = tabs;
            }
            return result;
        }

    }

    protected class TabsNetworkLoader extends JsonTask {

        @Override
        protected ApiRequest buildRequest() {
            ApiRequest request = new ApiRequest(ApiUrls.TABS);
            request.setSigned(true);
            request.addParam("stampTime", "" + lastId);
            return request;
        }

        /**
         * Any non-null JSON gives a result, even one with no tabs, unlike the cache parse. Each
         * tab gets the response's last_time, or 0 when it is missing. An entry that throws is
         * skipped.
         */
        protected TabsResult parseTabs(JSONObject json) {
            TabsResult result = null;
            if (json != null) {
                ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
                if (!TextUtils.isEmpty(json.toString())) {
                    long lastTime = json.optLong("last_time");
                    JSONArray tabArray = json.optJSONArray("tabList");
                    if (tabArray != null) {
                        for (int i = 0; i < tabArray.length(); i++) {
                            try {
                                JSONObject tjson = tabArray.getJSONObject(i);
                                TabInfo tab = new TabInfo(tjson);
                                tab.setLastTime(lastTime);
                                tabs.add(tab);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                result = new TabsResult();
                result.tabs = tabs;
            }
            return result;
        }

        @Override
        protected TabsResult combine(TabsResult oldData, TabsResult newData) {
            if (newData != null && !CacheCleanupPolicy.isEmpty(newData.tabs)) {
                saveTabs(newData.tabs, lastId);
                if (oldData != null && !CacheCleanupPolicy.isEmpty(oldData.tabs)) {
                    ArrayList<TabInfo> mixedList = new ArrayList<TabInfo>();
                    mixedList.addAll(oldData.tabs);
                    mixedList.addAll(subtractTabs(oldData.tabs, newData.tabs));
                    newData.tabs = mixedList;
                }
            }
            return newData;
        }

        @Override
        protected TabsResult parseResponse(JSONObject json) {
            return parseTabs(json);
        }

        // Returns the tabs of tabs2 whose id does not occur in tabs1.
        private ArrayList<TabInfo> subtractTabs(ArrayList<TabInfo> tabs1, ArrayList<TabInfo> tabs2) {
            ArrayList<TabInfo> ret;
            Map<Object, Integer> knownIds;
            ret = new ArrayList<TabInfo>();
            // The map serves as a set of the ids in tabs1; the Integer value only marks that an id
            // is present.
            knownIds = new HashMap<Object, Integer>(tabs2.size());
            for (TabInfo t : tabs1) {
                knownIds.put(t.getId(), 1);
            }
            for (TabInfo t : tabs2) {
                Integer found = knownIds.get(t.getId());
                if (found == null) {
                    ret.add(t);
                }
            }
            return ret;
        }

        /**
         * Deletes every tab row, since the delete has no selection, then inserts one row per tab.
         * Both steps run as one batch on a background thread, and any exception is dropped. Each
         * row's last_time comes from its tab.
         */
        private void saveTabs(final ArrayList<TabInfo> tabs, final long lastId) {
            BackgroundExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    ContentValues values = new ContentValues();
                    ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
                    Builder op;

                    op = ContentProviderOperation.newDelete(DbUris.TabTable.uri);
                    opList.add(op.build());

                    for (TabInfo tab : tabs) {
                        values.clear();
                        values.put("tab_id", tab.getId());
                        values.put("name", tab.getName());
                        values.put("status", tab.getStatus());
                        values.put("update_time", tab.getUpdateTime());
                        values.put("sort", tab.getSort());
                        values.put("last_time", tab.getLastTime());
                        op = ContentProviderOperation.newInsert(DbUris.TabTable.uri);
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

    public static final class TabsResult {
        public ArrayList<TabInfo> tabs;
    }

}
