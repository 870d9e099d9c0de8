/*
 * Installs itself as the default uncaught exception handler when constructed. On a crash, it
 * overwrites crash.log in the app's files directory with a timestamp followed by the stack trace,
 * logs the exception and then kills the process.
 */
package com.xiaomi.mibox.gamecenter.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context context;

    public CrashExceptionHandler(Context context) {
        this.context = context;
        // Creating an instance is enough to take over crash handling; a default handler set
        // earlier is replaced, not chained.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        if (e != null) {
            handleCrash(context, e);
        }
    }

    public static String getCurrentTime() {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date curDate = new Date();
        return formatter.format(curDate);
    }

    public static void handleCrash(Context context, Throwable e) {
        try {
            File crashLog = new File(context.getFilesDir(), "crash.log");
            FileOutputStream stream = null;
            try {
                // FileOutputStream without append truncates the file, so only the latest crash is
                // kept; errors while opening or writing are ignored, so logging and the kill still
                // run.
                stream = new FileOutputStream(crashLog);
                stream.write((getCurrentTime() + Log.getStackTraceString(e))
                        .getBytes());
            } catch (Exception ignored) {
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
            Log.e("MiTVGameCenter", "", e);
            // System.exit follows so the process still ends if killProcess returns.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1001);
        } catch (Exception ignore) {
        }
    }

}
