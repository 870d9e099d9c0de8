/*
 * Application entry point that brings up the game center's process-wide services when the process
 * starts and drops in-memory image caches when memory runs low. onCreate publishes this object in
 * static fields, runs a fixed sequence of static initializers, and on the first launch schedules
 * automatic data pulls. When the cleanup policy allows, it wipes the cache directory after a
 * version-code change. It then configures the statistics SDK.
 */
package com.xiaomi.mibox.gamecenter;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.xiaomi.mibox.gamecenter.autoPull.AutoAsyncManager;
import com.xiaomi.mibox.gamecenter.data.AppPreferences;
import com.xiaomi.mibox.gamecenter.data.DiskBackedCache;
import com.xiaomi.mibox.gamecenter.data.ImageLoader;
import com.xiaomi.mibox.gamecenter.data.ImageManager;
import com.xiaomi.mibox.gamecenter.data.LocalAppManager;
import com.xiaomi.mibox.gamecenter.downloadmanager.DownloadSessionManager2;
import com.xiaomi.mibox.gamecenter.log.CrashExceptionHandler;
import com.xiaomi.mibox.gamecenter.model.ImageRequest;
import com.xiaomi.mibox.gamecenter.ui.upgrade.UpgradeManager;
import com.xiaomi.mistatistic.sdk.c;
import com.xiaomi.mistatistic.sdk.d;
import com.xiaomi.mitv.api.system.StatusBarController;

import java.io.File;

import unnamed.AccountLoginManager;
import unnamed.AppConstants;
import unnamed.ApiUrls;
import unnamed.CacheCleanupPolicy;
import unnamed.DrawableCache;
import unnamed.FirstRunSetup;
import unnamed.StatisticsReporter;

public class MiboxGamecenterApplication extends Application {

    /**
     * Set in onCreate; null before the application has been created.
     */
    private static MiboxGamecenterApplication instance;
    /**
     * Static copy of the application context, used by setStatusBarVisible.
     */
    private static Context appContext;
    private CrashExceptionHandler crashHandler;
    /**
     * Returns the singleton instance of this application.
     */
    public static MiboxGamecenterApplication getInstance() {
        return instance;
    }

    public static void setStatusBarVisible(boolean isVisible){
     // Before onCreate has run, appContext is null and the call does nothing.
     if (appContext != null){
	     if (isVisible){
		     StatusBarController.showStatusBar(appContext);
	     } else {
		     StatusBarController.hideStatusBar(appContext);
	     }
     }
    }

    /**
     * Deletes only the direct children of the app cache directory, since File.delete does not
     * recurse into a subdirectory that still holds files.
     */
    private void clearCacheDir(){
        File cacheDir = getCacheDir();
        if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()){
            File[] existCacheFiles = cacheDir.listFiles();
            for(File f : existCacheFiles){
                f.delete();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        crashHandler = new CrashExceptionHandler(this);
	    // Both statics are assigned before the init calls below, so any of them that calls
	    // getInstance() gets this object instead of null.
	    instance = this;
	    appContext = getApplicationContext();
        AppHandler.initialize(this);
        DiskBackedCache.init(this);
        AppPreferences.init(this);
        ScreenLayout.loadScreenDimens(this);
        AppConstants.init(this);

        // run only once at first run
        if (AppConstants.isFirstRun()) {
            FirstRunSetup.run();
        }

        LocalAppManager.init(this);
        DownloadSessionManager2.init(this);
        LocalAppManager.getInstance().scheduleScan();
        UpgradeManager.getInstance();
        ImageRequest.init(this);
        ImageLoader.initialize(this);
        ImageManager.getInstance(this);
        ApiUrls.init(this);
        DrawableCache.init(this);
        StatisticsReporter.init(this);

        // setup account
        AccountLoginManager.init(this);

        // data auto pull
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean initFlag = sp.getBoolean("auto_data_pull", false);
        // The default preferences persist across launches, so automatic pulls are scheduled once
        // per install. The flag is written before scheduling, so a failed scheduleAutoPull is not
        // retried on the next start.
        if (!initFlag){
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("auto_data_pull", true);
            editor.apply();

            AutoAsyncManager manager = new AutoAsyncManager(this);
            manager.scheduleAutoPull();
        }

        // clear cache directory
        if (CacheCleanupPolicy.shouldClean(this)){
            // The stored code defaults to 0, so with versionCode 5 the first eligible launch
            // stores 5 and clears the cache, and later launches at 5 skip it. The version code is
            // saved only when shouldClean is true.
            int savedVersion = sp.getInt("version_code", 0);
            if (savedVersion != AppConstants.versionCode){
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("version_code", AppConstants.versionCode);
                editor.apply();
                clearCacheDir();
            }
        }

        c.a(this, "YOUR_APP_ID", "YOUR_APP_KEY", "2050000");
        c.a(0, 0L);
        c.a(true);
        // Catching Throwable keeps any error from d.a() from ending application startup.
        try {
            d.a();
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only these in-memory caches are cleared; the disk cache is left as it is.
        DrawableCache.getInstance().clear();
        ImageRequest.clearCache();
    }
}
