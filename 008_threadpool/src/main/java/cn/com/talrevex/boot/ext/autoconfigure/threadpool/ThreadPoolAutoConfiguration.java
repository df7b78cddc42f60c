/*
 * Builds up to two pools from the bound properties, each only when its enabled property is true,
 * wraps each with TtlExecutors and records it with its shutdown timeout. Spring's own destroy call
 * is turned off on both beans, so the pools are stopped by destroy, which walks the records in the
 * order they were made and waits for each in turn.
 */
package cn.com.talrevex.boot.ext.autoconfigure.threadpool;

import cn.com.talrevex.boot.ext.autoconfigure.threadpool.wrapper.TtlExecutors;
import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * 按 talrevex.threadpool 配置创建线程池, 提交的任务传递 TransmittableThreadLocal 值;
 * 容器关闭时关闭线程池, 每个最多等待其 shutdownTimeout 毫秒.
 */
@Configuration
@EnableConfigurationProperties(ThreadPoolProperties.class)
public class ThreadPoolAutoConfiguration implements DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(ThreadPoolAutoConfiguration.class);

    /**
     * The pools made, each with its shutdown timeout in milliseconds.
     */
    private final Map<ExecutorService, Long> shutdownTimeouts = new LinkedHashMap<>();

    /**
     * An empty destroyMethod stops Spring from inferring close or shutdown as this bean's destroy
     * method.
     */
    @Bean(destroyMethod = "")
    @Primary
    @ConditionalOnProperty(prefix = "talrevex.threadpool", name = "enabled", havingValue = "true")
    public ExecutorService executorService(ThreadPoolProperties properties) {
        // Extra threads start only when the queue is full: with core 1, max 4 and queue 7, and no
        // task finishing, the ninth to eleventh tasks add threads and the twelfth is rejected by
        // the default abort policy.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(properties.getCoreSize(), properties.getMaxSize(),
                60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(properties.getQueueSize()),
                new NamedThreadFactory("talrevex-pool"));
        return register(TtlExecutors.getThreadPoolExecutorWrapper(executor), properties.getShutdownTimeout());
    }

    @Bean(destroyMethod = "")
    @ConditionalOnProperty(prefix = "talrevex.threadpool.scheduled", name = "enabled", havingValue = "true")
    public ScheduledExecutorService scheduledExecutorService(ThreadPoolProperties properties) {
        ThreadPoolProperties.ScheduledThreadPoolProperties scheduled = properties.getScheduled();
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(scheduled.getCoreSize(),
                new NamedThreadFactory("talrevex-scheduled-pool"));
        return register(TtlExecutors.getScheduledExecutorServiceWrapper(executor), scheduled.getShutdownTimeout());
    }

    /**
     * Synchronized together with destroy, which reads the same map; returns its argument so each
     * bean method can return the wrapper it registered.
     */
    private synchronized <T extends ExecutorService> T register(T executor, long shutdownTimeout) {
        shutdownTimeouts.put(executor, shutdownTimeout);
        return executor;
    }

    @Override
    public synchronized void destroy() throws InterruptedException {
        for (Map.Entry<ExecutorService, Long> pool : shutdownTimeouts.entrySet()) {
            pool.getKey().shutdown();
            // Waits run one after another, so pools with timeouts of 3000 and 5000 ms can hold up
            // shutdown for up to 8000 ms; a pool still running is only logged, not forced to stop.
            if (!pool.getKey().awaitTermination(pool.getValue(), TimeUnit.MILLISECONDS)) {
                logger.warn("thread pool did not terminate within {} ms", pool.getValue());
            }
        }
    }
}
