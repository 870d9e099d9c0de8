package com.xiaomi.mibox.gamecenter.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.model.ImageRequest;
import com.xiaomi.mibox.gamecenter.ui.Screens;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {
    private ImageServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new ImageServer();
        context = RuntimeEnvironment.getApplication();
        // the image manager of this test's start: one held from an earlier test may wait for a
        // delivery that was posted to that test's main looper and dropped with it
        ReflectionHelpers.setStaticField(ImageManager.class, "instance", null);
        ImageRequest.init(context);
        // the installed-games scan 1.5 s after the start reads the app's signature, as a TV has it
        Screens.signApp(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Shows the image, then runs the main looper until the view holds the served image or about 2.5 s pass. */
    private ImageView display(String path) throws InterruptedException {
        ImageView view = new ImageView(context);
        ImageManager.getInstance(context).displayImage(view, ImageRequest.create("cdn.example", path), R.drawable.icon_default_app);
        for (int i = 0; i < 250 && width(view) != 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return view;
    }

    static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void serverImageIsShownAndKeptForTheNextView() throws Exception {
        assertEquals(3, width(display("icons/a.png")));

        server.stop();
        assertEquals(3, width(display("icons/a.png")));
        assertEquals(1, server.hits.get());
    }

    @Test
    public void missingImageLeavesThePlaceholder() throws Exception {
        ImageView view = display("gone.png");
        assertEquals(1, server.hits.get());
        assertTrue(width(view) != 3);
    }
}
