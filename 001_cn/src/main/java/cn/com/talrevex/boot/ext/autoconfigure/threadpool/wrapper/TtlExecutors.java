/*
 * Static factory that wraps a ThreadPoolExecutor or ScheduledThreadPoolExecutor in its matching
 * wrapper class. It returns the wrapper typed only as the plain service interface. A null pool
 * passes through unwrapped.
 */
package cn.com.talrevex.boot.ext.autoconfigure.threadpool.wrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public final class TtlExecutors {

    /**
     * 获取被包装的 ExecutorService
     *
     * @param executorService 运行时的线程池
     */
    public static ExecutorService getThreadPoolExecutorWrapper(final ThreadPoolExecutor executorService) {
        // Null input is returned as null instead of being wrapped, so callers must still check the
        // result.
        if(executorService==null){
            return executorService;
        }
        return new ThreadPoolExecutorWrapper(executorService);
    }

    /**
     * 获取被包装的 ScheduledExecutorService
     *
     * @param scheduledExecutorService 运行时的线程池
     */
    public static ScheduledExecutorService getScheduledExecutorServiceWrapper(final ScheduledThreadPoolExecutor scheduledExecutorService) {
        if(scheduledExecutorService==null){
            return scheduledExecutorService;
        }
        return new ScheduledThreadPoolExecutorWrapper(scheduledExecutorService);
    }

    /**
     * The private constructor stops instances, leaving only the static methods.
     */
    private TtlExecutors() {
    }

}
