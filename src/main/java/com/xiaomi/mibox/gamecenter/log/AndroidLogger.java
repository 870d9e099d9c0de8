/*
 * Implements Logger by forwarding each level to the matching android.util.Log call under the given
 * tag.
 */
package com.xiaomi.mibox.gamecenter.log;

import android.util.Log;

public class AndroidLogger implements Logger {
    @Override
    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void error(String tag, String msg, Throwable e) {
        // The throwable overload is used only when a throwable is given, so its stack trace
        // reaches the log.
        if (e != null) {
            Log.e(tag, msg, e);
        } else {
            Log.e(tag, msg);
        }
    }

    @Override
    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
