package com.xiaomi.mibox.gamecenter.model;

import org.json.JSONObject;

/**
 * One picture card of a home tab. The row gives the card type and the row's name; parsePic fills in
 * the picture's own title, texts and links.
 */
public class ContentItem {
    public String type;
    public String name;
    public String title;
    public String info;
    public String picUrl;
    public String url;
    public String apkUrl;
    public String lowestVersion;
    /** 1 puts the card in the lower slot of its column, 0 starts a new column. */
    public int isRight;
    public int index;

    public ContentItem(JSONObject row) {
        type = row.optString("type");
        name = row.optString("name");
    }

    public void parsePic(JSONObject pic, int isRight, int index) {
        title = pic.optString("title");
        info = pic.optString("info");
        picUrl = pic.optString("pic");
        url = pic.optString("url");
        apkUrl = pic.optString("apkUrl");
        lowestVersion = pic.optString("lowestVersion");
        this.isRight = isRight;
        this.index = index;
    }
}
