/*
 * Adds the four scheduling methods to the plain wrapper. Each wraps its task and passes it to the
 * same ScheduledThreadPoolExecutor that the superclass uses for execute, submit and shutdown.
 */
package cn.com.talrevex.boot.ext.autoconfigure.threadpool.wrapper;

import com.alibaba.ttl.TtlCallable;
import com.alibaba.ttl.TtlRunnable;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 提交或调度的每个任务都以 TtlRunnable / TtlCallable 包装, 以传递提交线程的 TransmittableThreadLocal 值.
 */
public class ScheduledThreadPoolExecutorWrapper extends ThreadPoolExecutorWrapper implements ScheduledExecutorService {

    /**
     * Kept here as well because the superclass field is private and typed as ThreadPoolExecutor,
     * which lacks the schedule methods.
     */
    private final ScheduledThreadPoolExecutor executor;

    public ScheduledThreadPoolExecutorWrapper(ScheduledThreadPoolExecutor executor) {
        super(executor);
        this.executor = executor;
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return executor.schedule(TtlRunnable.get(command), delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return executor.schedule(TtlCallable.get(callable), delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        // The task is wrapped once, when scheduled, and every periodic run goes through that one
        // wrapper. The values it restores are therefore those captured in the scheduling thread.
        return executor.scheduleAtFixedRate(TtlRunnable.get(command), initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return executor.scheduleWithFixedDelay(TtlRunnable.get(command), initialDelay, delay, unit);
    }
}
