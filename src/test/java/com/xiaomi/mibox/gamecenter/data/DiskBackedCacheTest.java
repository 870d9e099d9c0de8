/*
 * Checks that DiskBackedCache, rebuilt by each init(context), keeps entries across instances only
 * once flush() has written them to the gamecenter file in the app's files directory. It also
 * checks that a truncated file loads as an empty cache.
 */
package com.xiaomi.mibox.gamecenter.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiskBackedCacheTest {

    @Test
    public void flushedValuesSurviveANewInstanceAndUnflushedOnesDoNot() {
        Context context = RuntimeEnvironment.getApplication();
        DiskBackedCache.init(context);
        DiskBackedCache.getInstance().put("UUID", "user-1");
        // Non-ASCII text checks that the value survives being written to the file and read back.
        DiskBackedCache.getInstance().put("name", "日本語 text");
        DiskBackedCache.getInstance().flush();
        // Put after the flush, so only the old instance's memory holds it.
        DiskBackedCache.getInstance().put("late", "x");

        // A second init makes a new instance that knows only what the file holds.
        DiskBackedCache.init(context);
        assertEquals("user-1", DiskBackedCache.getInstance().get("UUID"));
        assertEquals("日本語 text", DiskBackedCache.getInstance().get("name"));
        assertNull(DiskBackedCache.getInstance().get("late"));
    }

    @Test
    public void aFileCutShorterThanItsHeaderGivesAnEmptyCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DiskBackedCache.init(context);
        DiskBackedCache.getInstance().put("UUID", "user-1");
        DiskBackedCache.getInstance().flush();
        try (RandomAccessFile file = new RandomAccessFile(new File(context.getFilesDir(), "gamecenter"), "rw")) {
            // Two bytes is short of the header, so the next init must come up empty instead of
            // failing.
            file.setLength(2);
        }

        DiskBackedCache.init(context);
        assertNull(DiskBackedCache.getInstance().get("UUID"));
    }
}
