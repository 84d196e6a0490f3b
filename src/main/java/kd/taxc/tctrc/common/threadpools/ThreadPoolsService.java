package kd.taxc.tctrc.common.threadpools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 风险云线程池：异步执行任务
 */
public class ThreadPoolsService {
    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    private final ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), runnable -> {
        Thread thread = new Thread(runnable, "tctrc-task");
        // The pool does not keep the process alive once the caller is done.
        thread.setDaemon(true);
        return thread;
    });

    private ThreadPoolsService() {
    }

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the task on the pool and returns at once.
     */
    public void submitAsync(Runnable task) {
        executorService.execute(task);
    }
}
