package com.xiaomi.mibox.gamecenter.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.AppHandler;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.data.DiskBackedCache;
import com.xiaomi.mibox.gamecenter.data.ImageLoader;
import com.xiaomi.mibox.gamecenter.data.ImageManager;
import com.xiaomi.mibox.gamecenter.data.LocalAppManager;
import com.xiaomi.mibox.gamecenter.downloadmanager.DownloadSessionManager2;
import com.xiaomi.mibox.gamecenter.model.ImageRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AccountLoginManager;
import unnamed.ApiUrls;
import unnamed.AppConstants;
import unnamed.DrawableCache;
import unnamed.StandInServer;
import unnamed.StatisticsReporter;

/**
 * What the page tests share: the shown texts of a view tree, a key press, and waiting for the
 * loaders (which talk to the stand-in on background threads).
 */
public final class Screens {

    /**
     * The parts of the application's start the pages use, in its order, against the stand-in.
     * Those that keep their first context are made again for this test's application.
     */
    public static Application setUpApp() throws IOException {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        releaseApp();
        AppHandler.initialize(app);
        DiskBackedCache.init(app);
        ScreenLayout.loadScreenDimens(app);
        AppConstants.init(app);
        LocalAppManager.init(app);
        ImageRequest.init(app);
        ImageLoader.initialize(app);
        ImageManager.getInstance(app);
        ApiUrls.init(app);
        DrawableCache.init(app);
        StatisticsReporter.init(app);
        AccountLoginManager.init(app);
        return app;
    }

    /**
     * Drops the parts that keep their first context, so a later test's application makes its own
     * (each test has its own files and cache directories), and the bitmaps this test loaded.
     */
    public static void releaseApp() {
        ReflectionHelpers.setStaticField(ImageRequest.class, "cache", null);
        ReflectionHelpers.setStaticField(ImageRequest.class, "registry", null);
        ReflectionHelpers.setStaticField(LocalAppManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
        ReflectionHelpers.setStaticField(ImageManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AccountLoginManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadSessionManager2.class, "instance", null);
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
