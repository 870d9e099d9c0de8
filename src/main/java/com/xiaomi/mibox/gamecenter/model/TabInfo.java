/*
 * Holds one tab entry, built from a server JSON object or from a database cursor row, and is
 * Serializable so it can be passed whole. Only the cursor form reads lastTime, and setters let
 * callers fill in the id, name and time on an empty instance.
 */
package com.xiaomi.mibox.gamecenter.model;

import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

public class TabInfo implements Serializable {
    String tabId;
    String updateTime;
    String sort;
    String name;
    String status;
    long lastTime;

    /**
     * JSON key names differ from the cursor columns: id and sort_order here, versus tab_id and
     * sort below.
     */
    public TabInfo(JSONObject json) {
        if(null != json){
            tabId = json.optString("id");
            name = json.optString("name");
            status = json.optString("status");
            updateTime = json.optString("update_time");
            sort = json.optString("sort_order");
        }
    }

    public TabInfo(){
    }


    /**
     * The cursor must already be positioned on a row; each column is looked up by name.
     */
    public TabInfo(Cursor cursor) {
        if(null != cursor){
            tabId = cursor.getString(cursor.getColumnIndex("tab_id"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            status = cursor.getString(cursor.getColumnIndex("status"));
            updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
            sort = cursor.getString(cursor.getColumnIndex("sort"));
            lastTime = cursor.getLong(cursor.getColumnIndex("last_time"));
        }
    }

    public String getId(){
        return tabId;
    }

    public void setLastTime(long time) {
        lastTime = time;
    }

    public void setTabId(String id){
        tabId = id;
    }

    public String getName(){
        return name;
    }

    public void setName(String n){
        name = n;
    }

    public String getStatus(){
        return status;
    }

    public String getUpdateTime(){
        return updateTime;
    }

    public String getSort(){
        return sort;
    }

    public long getLastTime() {
        return lastTime;
    }
}
