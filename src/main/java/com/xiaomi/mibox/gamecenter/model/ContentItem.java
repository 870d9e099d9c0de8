package com.xiaomi.mibox.gamecenter.model;

import org.json.JSONObject;

/**
 * One picture card of a home tab. The row gives the card type; parsePic fills in the picture's own
 * title, texts and links.
 */
public class ContentItem {
    public String type;
    public String title;
    public String info;
    public String uri;
    public String category;
    public String apkUrl;
    public String lowestVersion;
    /** 1 puts the card in the lower slot of its column, 0 starts a new column. */
    public int isRight;
    public int index;

    public ContentItem(JSONObject row) {
        type = row.optString("type");
    }

    public void parsePic(JSONObject pic, int isRight, int index) {
        title = pic.optString("title");
        info = pic.optString("info");
        uri = pic.optString("uri");
        category = pic.optString("category");
        apkUrl = pic.optString("apkUrl");
        lowestVersion = pic.optString("lowestVersion");
        this.isRight = isRight;
        this.index = index;
    }
}
