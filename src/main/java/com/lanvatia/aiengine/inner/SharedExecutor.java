/*
 * Holds two process-wide single-thread executors, made when the class loads and never shut down.
 */
package com.lanvatia.aiengine.inner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * workExecutor runs the SDK's own work (recorder frames, engine results) and callbackExecutor the
 * app's callbacks. Each has one thread, so what is submitted runs in order.
 */
public class SharedExecutor {

    public static final ExecutorService workExecutor = Executors.newSingleThreadExecutor(daemon("lanvatia-work"));
    public static final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor(daemon("lanvatia-callback"));

    /**
     * The threads are daemons, so queued work does not keep the JVM alive, and each carries its
     * executor's name in logs and traces.
     */
    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }
}
