// Stand-in for the TV system UI's status bar API (com.xiaomi.mitv.api.system.StatusBarController,
// outside code): there is no TV status bar here, so the calls only log.
package com.xiaomi.mitv.api.system;

import android.content.Context;
import android.util.Log;

public class StatusBarController {
    public static void showStatusBar(Context context) {
        Log.d("StatusBarController", "show status bar");
    }

    public static void hideStatusBar(Context context) {
        Log.d("StatusBarController", "hide status bar");
    }
}
