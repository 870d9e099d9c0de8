/*
 * On a locale change, removes the "lastTime_0" preference and deletes the "cache_0" file from the
 * app's files directory, then constructs an AppUpdateServiceImpl and calls registerCallback with
 * null. The anonymous Runnable is invoked directly with run(), so the clearing happens on the
 * calling thread and finishes before the service call.
 */
package com.xiaomi.mibox.gamecenter.localservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.xiaomi.mibox.gamecenter.MiboxGamecenterApplication;
import com.xiaomi.mibox.gamecenter.service.AppUpdateServiceImpl;

import java.io.File;

public class LocaleChangeEntry extends IntentEntry {

    public LocaleChangeEntry(Intent intent, Context context) {
        super(intent, context);
    }

    @Override
    public void run() {
        // The pref and file clearing finishes before the fetch below, so that fetch asks for every
        // banner again.
        new Runnable() {
            @Override
            public void run() {
                // Takes the application context from the application singleton rather than the
                // context the entry was given, so the default preferences and files directory come
                // from the application.
                Context appContext = MiboxGamecenterApplication.getInstance().getApplicationContext();
                SharedPreferences preference = PreferenceManager
                        .getDefaultSharedPreferences(appContext);
                SharedPreferences.Editor editor = preference.edit();
                editor.remove("lastTime_0");
                editor.apply();
                File file = new File(appContext.getFilesDir(), "cache_0");
                if (file.exists()) {
                    file.delete();
                }
                Log.e("LocaleChangeEntry", "语言切换");
            }
        }.run();
        try {
            // A RemoteException is only printed; the clearing above has already happened either
            // way.
            new  AppUpdateServiceImpl(context).registerCallback(null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
