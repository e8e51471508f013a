/*
 * Hands each job to one cached thread pool, reached through a lazily created shared instance. The
 * use cases wrap that pool as an RxJava scheduler.
 */
package app.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs jobs (network calls) on a shared pool of background threads.
 */
public class JobExecutor implements Executor {

    private static JobExecutor instance;

    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * This is synchronized so that two first calls racing cannot create two pools.
     */
    public static synchronized JobExecutor getInstance() {
        if (instance == null) {
            instance = new JobExecutor();
        }
        return instance;
    }

    @Override
    public void execute(Runnable job) {
        threadPool.execute(job);
    }
}
