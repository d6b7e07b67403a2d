/*
 * Supplies the threads that run requests, numbering them from one shared counter and marking each
 * as a daemon.
 */
package com.alipay.http.net;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the request threads "HttpManager-1", "HttpManager-2", ...
 */
final class NamedThreadFactory implements ThreadFactory {
    
    private final AtomicInteger count = new AtomicInteger();
    
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "HttpManager-" + this.count.incrementAndGet());
        // Daemon threads do not keep the process alive after other threads finish.
        thread.setDaemon(true);
        return thread;
    }
}
