/*
 * Tests the path of an image through ImageLoader, ImageRequest and ImageFetcher. ImageServer is
 * set as the HTTP proxy and serves a 3x2 PNG for paths holding /icons/ and a 404 for others. A
 * fetched image is kept on disk, so a later display works with the server stopped and the bitmap
 * cache cleared. A thumbnail gets its own URL and cache name, and a 404 reaches the failure
 * callback.
 */
package com.xiaomi.mibox.gamecenter.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.model.ImageRequest;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import unnamed.PortalBanners;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private ImageServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new ImageServer();
        context = RuntimeEnvironment.getApplication();
        // an empty bitmap cache: earlier tests' pages leave theirs in the shared one
        ReflectionHelpers.setStaticField(ImageRequest.class, "cache", null);
        ImageRequest.init(context);
        ImageLoader.initialize(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void imageIsFetchedIntoTheDiskCacheAndLoadedFromItWithoutTheServer() throws Exception {
        ImageRequest request = ImageRequest.create("cdn.example", "w1280", "jpeg", "icons/shot.jpg");
        ImageView view = new ImageView(context);
        ImageLoader.getInstance().display(view, request, R.drawable.icon_default_app);
        // Up to 250 turns of a 10 ms sleep plus 10 ms of main-looper time, about 2.5 s in all,
        // until the view holds the 3-pixel-wide served image instead of the placeholder.
        for (int i = 0; i < 250 && ImageManagerTest.width(view) != 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(3, ImageManagerTest.width(view));
        // The server saw exactly one request for this image.
        assertEquals(1, server.hits.get());

        // With the server stopped and the bitmap cache emptied, only the disk copy can supply the
        // image.
        server.stop();
        ImageRequest.clearCache();
        assertFalse(request.hasBitmap());
        ImageView next = new ImageView(context);
        ImageLoader.getInstance().display(next, request, R.drawable.icon_default_app);
        // Read with no looper run, so the disk-cached image is set on the view within display().
        assertEquals(3, ImageManagerTest.width(next));
    }

    @Test
    public void aThumbnailOfAnImageFetchedWholeHasItsOwnAddressAndFile() {
        ImageRequest whole = ImageRequest.create("cdn.example", "icons/both.png");
        // Same host and path as whole, but built with the w120 size.
        ImageRequest thumbnail = ImageRequest.build("cdn.example", "w120", "icons/both.png");

        assertTrue(thumbnail.getUrl().contains("/thumbnail/"));
        assertNotEquals(whole.getCacheName(), thumbnail.getCacheName());
    }

    @Test
    public void missingImageEndsInTheFailureCallback() {
        final String[] outcome = {null};
        // The path holds no /icons/, so the server answers 404.
        ImageFetcher.downloadToCache(context, "http://cdn.example/download/gone.png", new PortalBanners.BannerCallback() {
            @Override
            public void onFailed() {
                outcome[0] = "failed";
            }

            @Override
            public void onDownloaded(File file) {
                outcome[0] = "downloaded";
            }
        });
        // Read right after the call, so the failure is reported before downloadToCache returns.
        assertEquals("failed", outcome[0]);
    }
}
