// Stand-in for a class of the statistics SDK (com.xiaomi.mistatistic.sdk.d, outside code): the
// one call this app makes at start-up, which logs and sends nothing.
package com.xiaomi.mistatistic.sdk;

import android.util.Log;

public class d {
    public static void a() {
        Log.d("MiStat", "d.a");
    }
}
