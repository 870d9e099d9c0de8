// Stand-in for the TV system UI's expanded status bar API
// (com.xiaomi.mitv.api.system.ExpandStatusBarController, outside code): the call only logs.
package com.xiaomi.mitv.api.system;

import android.content.Context;
import android.util.Log;

public class ExpandStatusBarController {
    public static void show(Context context) {
        Log.d("ExpandStatusBarController", "show expanded status bar");
    }
}
