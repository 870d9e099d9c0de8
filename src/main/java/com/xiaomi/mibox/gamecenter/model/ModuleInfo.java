/*
 * Parses a module entry from a server response into public fields; paging and a topic are filled
 * in later. The constructor reads flat keys plus the list type from a nested map_value. initTopic
 * then records the page index and count and builds a ModuleTopic, whose own map_value becomes a
 * ModuleDetail. Missing strings become empty, and a missing nested object only prints a stack
 * trace while the rest still parses.
 */
package com.xiaomi.mibox.gamecenter.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleInfo {
    public PagingState paging = new PagingState();
    public ModuleTopic topic;
    public String id;
    public String groupId;
    public String displayName;
    public String name;
    public String status;
    public String updateTime;
    public String sortOrder;
    public String listType;

    /**
     * A null json leaves every field null. displayName comes from the name key, while name itself
     * is set by ModuleDetail.
     */
    public ModuleInfo(final JSONObject json) {
        if (null != json) {
            this.id = json.optString("id");
            this.groupId = json.optString("group_id");
            this.displayName = json.optString("name");
            this.status = json.optString("status");
            this.updateTime = json.optString("update_time");
            this.sortOrder = json.optString("sort_order");
            JSONObject mapValue = json.optJSONObject("map_value");
            if (null != mapValue) {
                this.listType = mapValue.optString("list_type");
            }

        }
    }

    public void initTopic(JSONObject topicjson, int pageIndex, int pageCount) {
        this.paging.pageIndex = pageIndex;
        this.paging.pageCount = pageCount;
        this.topic = new ModuleTopic(topicjson);
    }

    public final class PagingState {
        public int pageIndex = 0;
        public int pageCount = 0;
    }

    public class ModuleTopic {
        public String id;
        public String topicId;
        public String status;
        public String sortOrder;
        public String updateTime;
        public ModuleDetail detail;

        public ModuleTopic(JSONObject json) {
            this.id = json.optString("id");
            this.topicId = json.optString("topic_id");
            this.sortOrder = json.optString("sort_order");
            this.updateTime = json.optString("update_time");
            this.status = json.optString("status");

            try {
                // getJSONObject throws when map_value is missing or is not an object, which leaves
                // detail null.
                this.detail = new ModuleDetail(json.getJSONObject("map_value"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        public class ModuleDetail {
            public String picture;
            public String actUrl;
            public String apkUrl;
            public String apkVersion;
            public String tvNewModel;
            public String modType;
            public int minVerCode;
            /**
             * The default 0 holds only when json is null; otherwise optString replaces it, giving
             * an empty string if device_id is absent.
             */
            public String deviceId = "0";

            public ModuleDetail(JSONObject json) {
                if (null != json) {
                    this.picture = json.optString("picture");

                    try {
                        // A missing actUrl object leaves actUrl and modType null, but the fields
                        // below are still read.
                        JSONObject actUrlJson = json.getJSONObject("actUrl");
                        this.actUrl = actUrlJson.optString("url");
                        this.modType = actUrlJson.optString("modType");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    this.apkUrl = json.optString("apkUrl");
                    this.apkVersion = json.optString("apkVersion");
                    this.minVerCode = json.optInt("minVerCode");
                    this.tvNewModel = json.optString("tvNewModel");
                    this.deviceId = json.optString("device_id");
                    // Writes the enclosing ModuleInfo's name field, since this class declares
                    // none.
                    name = json.optString("name");
                }
            }
        }
    }
}
