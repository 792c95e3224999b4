/*
 * Shares one cached thread pool for background work. It creates threads as needed and reuses idle
 * ones, so concurrent tasks do not wait for each other.
 */
package com.pribevel.wechatrestore.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppExecutors {
    private static final ExecutorService multi = Executors.newCachedThreadPool();

    public static void runOnMulti(Runnable runnable) {
        multi.execute(runnable);
    }
}
