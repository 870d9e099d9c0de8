/*
 * Checks that constructing CrashExceptionHandler installs it as the default uncaught-exception
 * handler, and that this handler writes the exception into crash.log in the files directory and
 * kills the process. A SecurityManager that permits everything but turns an exit call into a
 * SecurityException keeps the test JVM alive. ShadowProcess records the kill instead of ending
 * anything.
 */
package com.xiaomi.mibox.gamecenter.log;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CrashExceptionHandlerTest {

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionIsWrittenToCrashLog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Saved so that the handler installed by the constructor does not stay in place for later
        // tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // the handler ends the process after writing; keep this JVM alive
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            new CrashExceptionHandler(context);
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            // Both resets sit in finally so that later tests run without the manager and with the
            // old handler, even if the handler throws.
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        String log = new String(Files.readAllBytes(new File(context.getFilesDir(), "crash.log").toPath()));
        assertTrue(log, log.contains("java.lang.IllegalStateException: boom"));
        // The pid checked is this process's own, so the handler must have killed itself rather
        // than another process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
