/*
 * Builds one fixed-size thread pool when the class loads and hands the same instance to every
 * caller.
 */
package threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared background executor for uploads, backups and other blocking work.
 */
public final class AppExecutors {

    /**
     * Clamped to between 2 and 4 threads: 8 processors give 4, and 1 processor gives 2.
     */
    private static final int THREADS = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));

    private static final ExecutorService EXECUTOR = createExecutor();

    private AppExecutors() {
    }

    private static ExecutorService createExecutor() {
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            // Threads are named app-executor-1, app-executor-2 and so on. As daemon threads, they
            // do not keep the JVM alive.
            Thread thread = new Thread(runnable, "app-executor-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        // Idle threads end after a minute, so the pool costs nothing while the app is quiet.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(THREADS, THREADS, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory);
        // With an unbounded queue, tasks beyond the thread count wait instead of being rejected,
        // and the pool never grows past THREADS.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }
}
