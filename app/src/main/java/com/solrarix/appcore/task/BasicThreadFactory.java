/*
 * Builds a ThreadFactory that lets the platform default factory create each thread, then renames
 * it and optionally sets its daemon flag. The settings are fixed when DefaultThreadBuilder.build()
 * copies them in.
 */
package com.solrarix.appcore.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread factory that names its threads String.format(namingPattern, n) with n = 1, 2, ... and
 * sets the daemon flag when asked. Made with DefaultThreadBuilder.
 */
public class BasicThreadFactory implements ThreadFactory {
    private final ThreadFactory wrapped = Executors.defaultThreadFactory();
    private final AtomicLong threadCounter = new AtomicLong();
    private final String namingPattern;
    /**
     * Boxed so that null means not set, in which case the default factory's daemon flag is kept.
     */
    private final Boolean daemon;

    private BasicThreadFactory(DefaultThreadBuilder builder) {
        this.namingPattern = builder.namingPattern;
        this.daemon = builder.daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = wrapped.newThread(runnable);
        // The counter is atomic because newThread may be called from several threads at once; the
        // first thread gets 1, so a pattern "worker-%d" yields worker-1, worker-2 and so on.
        long count = threadCounter.incrementAndGet();
        if (namingPattern != null) {
            thread.setName(String.format(namingPattern, count));
        }
        if (daemon != null) {
            thread.setDaemon(daemon);
        }
        return thread;
    }

    public static class DefaultThreadBuilder implements ThreadBuilder<BasicThreadFactory> {
        private String namingPattern;
        private Boolean daemon;

        public DefaultThreadBuilder namingPattern(String namingPattern) {
            this.namingPattern = namingPattern;
            return this;
        }

        public DefaultThreadBuilder daemon(boolean daemon) {
            this.daemon = daemon;
            return this;
        }

        @Override
        public BasicThreadFactory build() {
            return new BasicThreadFactory(this);
        }
    }
}
