package cn.com.talrevex.wolf.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Stand-in for the maker's library: runs tasks on a pool and waits for all of them.
 */
public final class ConcurrentUtils {

    private ConcurrentUtils() {
    }

    /**
     * Results come back in task order. A task's own failure is thrown unchecked.
     */
    public static <T> List<T> submitTasksBlocking(ExecutorService executor, List<Callable<T>> tasks) throws InterruptedException {
        List<T> results = new ArrayList<>(tasks.size());
        for (Future<T> future : executor.invokeAll(tasks)) {
            try {
                results.add(future.get());
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
            }
        }
        return results;
    }
}
