/*
 * Models one game as the server delivers it and caches it in a content provider. The JSON
 * constructor fills the fields from the response and keeps the object so toContentValues can store
 * it. load queries the provider by game id, decodes the stored payload and runs it back through
 * that constructor. Icons, introduction and screenshots come from a nested mappingDetail object
 * when the operate-device value is 16 and that object exists, and from the top level otherwise.
 * The first asset in the asset list supplies the patch address, install directory and size.
 */
package com.xiaomi.mibox.gamecenter.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CacheCleanupPolicy;
import com.xiaomi.mibox.gamecenter.db.DbColumns;
import com.xiaomi.mibox.gamecenter.db.DbUris;

public class GameInfo implements Cloneable {
    public int versionCode;
    public long updateTime;
    public int operatorType;
    public String apkHash;
    String introduction;
    String icon;
    String displayName;
    String bigIcon;
    String appId;
    String gameId;
    public String developer;
    String packageName;
    public String changeLog;
    long apkSize;
    public String versionName;
    public String className;
    String categoryName;
    String detailId;
    String cdnDomain;
    long lastTime;
    String summary;
    long downloadCount;
    String gameApk;
    String publisherId;
    String classId;
    String middleIcon;
    String categoryId;
    String key;
    /**
     * Source JSON kept for toContentValues; only the JSON constructor sets it, so it stays null
     * after the no-argument constructor.
     */
    JSONObject json;
    /**
     * Filled in array order; isComplete reports whether any were parsed.
     */
    ArrayList<ScreenShot> screenShots;
    /**
     * The asset getters below read only the entry at index 0.
     */
    ArrayList<AssetList> assets;

    /**
     * Every string starts empty rather than null, so getters on an unfilled object return empty
     * text; operatorType defaults to 2.
     */
    public GameInfo() {
        this.cdnDomain = "";
        this.appId = "";
        this.gameId = "";
        this.packageName = "";
        this.displayName = "";
        this.versionCode = 0;
        this.versionName = "";
        this.developer = "";
        this.icon = "";
        this.middleIcon = "";
        this.bigIcon = "";
        this.apkSize = 0L;
        this.updateTime = 0L;
        this.summary = "";
        this.publisherId = "";
        this.categoryId = "";
        this.categoryName = "";
        this.classId = "";
        this.className = "";
        this.introduction = "";
        this.changeLog = "";
        this.operatorType = 2;
        this.screenShots = new ArrayList<ScreenShot>(4);
        this.assets = new ArrayList(2);
    }

    /**
     * The same defaults as the no-argument constructor are set first. Keys checked with has keep
     * those defaults when absent, while the plain optX reads below replace them with an empty
     * string or 0 when the key is missing.
     */
    public GameInfo(JSONObject json) {
        this.cdnDomain = "";
        this.appId = "";
        this.gameId = "";
        this.packageName = "";
        this.displayName = "";
        this.versionCode = 0;
        this.versionName = "";
        this.developer = "";
        this.icon = "";
        this.middleIcon = "";
        this.bigIcon = "";
        this.apkSize = 0L;
        this.updateTime = 0L;
        this.summary = "";
        this.publisherId = "";
        this.categoryId = "";
        this.categoryName = "";
        this.classId = "";
        this.className = "";
        this.introduction = "";
        this.changeLog = "";
        this.operatorType = 2;
        this.screenShots = new ArrayList<ScreenShot>(4);
        this.assets = new ArrayList(2);
        this.json = json;

        if (json.has("lastTime")) {
            this.lastTime = json.optLong("lastTime");
        }

        if (json.has("cdnDomain")) {
            this.cdnDomain = json.optString("cdnDomain");
        }

        if (json.has("updateTime")) {
            this.updateTime = json.optLong("updateTime");
        }

        JSONObject mappingDetail = json.optJSONObject("mappingDetail");
        // Unlike the has-guarded fields, a missing operateDevice sets operatorType to 0, not the
        // default 2.
        this.operatorType = json.optInt("operateDevice");
        this.gameId = json.optString("gameId");
        this.appId = json.optString("appId", "");
        // optString yields an empty string for an absent key, so trim never sees null.
        this.packageName = json.optString("packageName").trim();
        // Example: operateDevice 16 with a mappingDetail object takes icon, bigIcon and
        // introduction from it; operateDevice 16 without mappingDetail falls back to the top-level
        // keys, as every other value does.
        if (16 == this.operatorType && null != mappingDetail) {
            this.icon = mappingDetail.optString("icon");
            this.bigIcon = mappingDetail.optString("bigIcon");
            this.introduction = mappingDetail.optString("introduction");
        } else {
            this.icon = json.optString("icon").trim();
            this.bigIcon = json.optString("bigIcon").trim();
            this.introduction = json.optString("introduction");
        }

        this.middleIcon = json.optString("middleIcon").trim();
        this.displayName = json.optString("displayName").trim();
        this.versionCode = json.optInt("versionCode");
        this.versionName = json.optString("versionName").trim();
        this.gameApk = json.optString("gameApk");
        this.apkSize = json.optLong("apkSize");
        this.apkHash = json.optString("apkHash");
        this.publisherId = json.optString("publisherId");
        this.developer = json.optString("publisherName").trim();
        this.categoryId = json.optString("categoryId");
        this.categoryName = json.optString("categoryName");
        this.classId = json.optString("classId");
        this.className = json.optString("className");
        this.summary = json.optString("summary");
        this.downloadCount = json.optLong("downloadCount");
        this.changeLog = json.optString("changeLog");
        this.key = json.optString("key");
        this.assets.clear();
        int i;
        // Each array element becomes an AssetList in response order.
        if (json.has("assetList")) {
            JSONArray assetList = json.optJSONArray("assetList");
            if (null != assetList) {
                for (i = 0; i < assetList.length(); i++) {
                    this.assets.add(new AssetList(assetList.optJSONObject(i)));
                }
            }
        }

        this.screenShots.clear();
        JSONArray screenShotArray;
        // Screenshots use the same source choice as the icons above, so both always come from the
        // same object.
        if (16 == this.operatorType && null != mappingDetail) {
            screenShotArray = mappingDetail.optJSONArray("screenShot");
        } else {
            screenShotArray = json.optJSONArray("screenShot");
        }

        if (screenShotArray != null) {
            for (i = 0; i < screenShotArray.length(); i++) {
                this.screenShots.add(new ScreenShot(screenShotArray.optJSONObject(i)));
            }
        }

    }

    /**
     * Reads only the local provider and makes no network request; it returns null when no usable
     * row exists.
     */
    public static GameInfo load(Context context, String gameId) {
        return queryCached(context, gameId);
    }

    /**
     * Queries the game table URI with gameId appended. It returns null for an empty id, a null,
     * closed or empty cursor, an empty payload, JSON that fails to parse, or JSON without gameId.
     * The cursor is closed on every path, either by the finally block or by the else branch.
     */
    private static GameInfo queryCached(Context context, String gameId) {
        Cursor cursor = null;
        GameInfo result;
        if (TextUtils.isEmpty(gameId)) {
            result = null;
        } else {
            cursor = context.getContentResolver().query(Uri.withAppendedPath(DbUris.GameTable.uri, gameId), DbColumns.gameColumns, null, null, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() != 0) {
                try {
                    if (cursor.moveToFirst()) {
                        // Column 2 holds the payload that toContentValues encodes with encodeData;
                        // decode reverses it.
                        String data = cursor.getString(2);
                        if (TextUtils.isEmpty(data)) {
                            // Returning inside the try still runs the finally block, so the cursor
                            // is closed.
                            return null;
                        } else {
                            try {
                                JSONObject object = new JSONObject(CacheCleanupPolicy.decode(data));
                                // A decoded payload without gameId counts as no cache hit.
                                if (object.has("gameId")) {
                                    return new GameInfo(object);
                                } else {
                                    return null;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    } else {
                        result = null;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return result;
            } else {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                return null;
            }
        }
        return result;
    }

    public String getGameId() {
        return this.gameId;
    }

    public long getStampTime() {
        return this.lastTime;
    }

    public String getImageHost() {
        return this.cdnDomain;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getIconPath() {
        return this.icon;
    }

    public String getIconUrl() {
        return this.middleIcon;
    }

    public String getCoverUrl() {
        return this.bigIcon;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public long getApkSize() {
        return this.apkSize;
    }

    public long getDownloadCount() {
        return this.downloadCount;
    }

    public int getControllerType() {
        return this.operatorType;
    }

    public String getRecommendText() {
        return this.summary;
    }

    public ArrayList<ScreenShot> getScreenShots() {
        return this.screenShots;
    }

    public String getIntroduction() {
        return this.introduction;
    }

    public String getGameApk() {
        return this.gameApk;
    }

    /**
     * The first-asset accessors return null, or 0 for the size, when no asset was parsed.
     */
    public String getPatchUrl() {
        return this.assets.size() <= 0 ? null : this.assets.get(0).getAssetUrl();
    }

    public AssetList getAssetList() {
        return this.assets.size() <= 0 ? null : this.assets.get(0);
    }

    public String getInstallDir() {
        return this.assets.size() <= 0 ? null : this.assets.get(0).getStorage();
    }

    public long getSize() {
        return this.assets.size() <= 0 ? 0L : this.assets.get(0).getTotalSize();
    }

    public String getKey() {
        return this.key;
    }

    public String getDetailId() {
        return this.detailId;
    }

    /**
     * Completeness depends only on the screenshot list, as judged by CacheCleanupPolicy.isEmpty.
     */
    public boolean isComplete() {
        return !CacheCleanupPolicy.isEmpty(this.screenShots);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Only the id, package name and payload are written; every other field is recovered by
        // reparsing the payload on load.
        values.put("game_id", this.gameId);
        values.put("package_name", this.packageName);
        // The stored data is the source JSON, so a row read back by load goes through the
        // same parsing as a fresh response.
        values.put("data", CacheCleanupPolicy.encodeData(this.json.toString()));
        return values;
    }
}
