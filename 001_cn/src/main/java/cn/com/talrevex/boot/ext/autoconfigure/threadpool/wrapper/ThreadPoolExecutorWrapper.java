/*
 * Implements ExecutorService by delegating to one ThreadPoolExecutor. Each method that takes tasks
 * first wraps the task, or each task of a collection, so values are captured in the submitting
 * thread and restored in the worker. The shutdown and status methods pass straight through.
 */
package cn.com.talrevex.boot.ext.autoconfigure.threadpool.wrapper;

import com.alibaba.ttl.TtlCallable;
import com.alibaba.ttl.TtlRunnable;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 提交的每个任务都以 TtlRunnable / TtlCallable 包装, 以传递提交线程的 TransmittableThreadLocal 值.
 */
public class ThreadPoolExecutorWrapper implements ExecutorService {

    /**
     * Tasks given to this executor directly, rather than through the wrapper, are not wrapped.
     */
    private final ThreadPoolExecutor executor;

    public ThreadPoolExecutorWrapper(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable command) {
        // Wrapping happens in the caller's thread at submit time, which is when the values are
        // captured.
        executor.execute(TtlRunnable.get(command));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(TtlCallable.get(task));
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        // Only the task is wrapped; the result object goes to the pool as given.
        return executor.submit(TtlRunnable.get(task), result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return executor.submit(TtlRunnable.get(task));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        // TtlCallable.gets wraps every callable of the collection before the pool sees any of
        // them.
        return executor.invokeAll(TtlCallable.gets(tasks));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        return executor.invokeAll(TtlCallable.gets(tasks), timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return executor.invokeAny(TtlCallable.gets(tasks));
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return executor.invokeAny(TtlCallable.gets(tasks), timeout, unit);
    }

    @Override
    public void shutdown() {
        executor.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        // The returned list holds the queued items, which are the wrapped tasks or their futures
        // rather than the objects callers passed in.
        return executor.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return executor.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return executor.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }
}
