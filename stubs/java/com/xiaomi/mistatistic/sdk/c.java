// Stand-in for the statistics SDK's public entry class (com.xiaomi.mistatistic.sdk.c, outside
// code): only the calls this app makes, which log and send nothing.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

public class c {
    private static final String TAG = "MiStat";

    /** Starts the SDK for an app id, app key and channel. */
    public static void a(Context context, String appId, String appKey, String channel) {
        Log.d(TAG, "init " + appId + " channel " + channel);
    }

    /** A start-up setting (the Application passes 0, 0L). */
    public static void a(int mode, long value) {
        Log.d(TAG, "setting " + mode + " " + value);
    }

    /** A start-up switch (the Application passes true). */
    public static void a(boolean on) {
        Log.d(TAG, "switch " + on);
    }

    /** A page comes to the front. */
    public static void a(Context context, String pageName) {
        Log.d(TAG, "page start " + pageName);
    }

    /** The page in front goes away. */
    public static void a() {
        Log.d(TAG, "page end");
    }

    /** Counts one event of a category. */
    public static void a(String category, String key, String value) {
        Log.d(TAG, "event " + category + " " + key + " " + value);
    }
}
