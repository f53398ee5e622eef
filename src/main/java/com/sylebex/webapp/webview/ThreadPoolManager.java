package com.sylebex.webapp.webview;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 整理线程池
 */
public class ThreadPoolManager {
    /**
     * Not created until init() is called; submit() or destroy() before init() throws a
     * NullPointerException.
     */
    private static ExecutorService executorService;


    public static void init() {
        // Only the first init call sets the pool size; later calls, with or without a count, are
        // ignored.
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(15);
        }
    }

    public static void init(int count) {
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(count);
        }
    }

    public static void submit(Runnable runnable) {
        executorService.submit(runnable);
    }

    public static void destroy() {
        // shutdown() lets queued tasks finish but accepts no new ones; the next init() makes a new
        // pool.
        executorService.shutdown();
        executorService = null;
    }
}
