/*
 * Runs submitted tasks on one shared, fixed pool of ten threads created when the class loads;
 * extra tasks wait in the pool's queue until a thread is free.
 */
package com.xiaomi.mibox.gamecenter.model;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {
    private static ExecutorService executor;
    private static int poolSize = 10;

    static {
        executor = Executors.newFixedThreadPool(poolSize);
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
