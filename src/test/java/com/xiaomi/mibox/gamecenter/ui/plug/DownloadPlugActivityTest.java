/*
 * Checks that DownloadPlugActivity, started with an empty apkUrl extra, shows the expected failure
 * toast and finishes itself. The test first initialises the two singletons the activity relies on,
 * then drains the main looper so that posted work runs before the assertions.
 */
package com.xiaomi.mibox.gamecenter.ui.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountLoginManager;
import unnamed.DrawableCache;

@RunWith(RobolectricTestRunner.class)
public class DownloadPlugActivityTest {

    @Test
    public void emptyApkUrlShowsTheErrorAndFinishes() {
        // what the application's start sets up for every page
        DrawableCache.init(RuntimeEnvironment.getApplication());
        AccountLoginManager.init(RuntimeEnvironment.getApplication());
        DownloadPlugActivity activity = Robolectric.buildActivity(DownloadPlugActivity.class,
                new Intent().putExtra("apkUrl", "")).create().get();
        // Runs anything the activity posted to the main thread during create, before the toast
        // text and the finishing state are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
