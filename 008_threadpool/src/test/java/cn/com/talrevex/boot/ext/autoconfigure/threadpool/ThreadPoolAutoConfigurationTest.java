/*
 * Starts plain non-web contexts to check four things: no pool exists without the enabled
 * properties, the configured sizes reach the wrapped executors, a TransmittableThreadLocal value
 * set after the workers exist reaches their tasks, and closing the context shuts both pools down.
 */
package cn.com.talrevex.boot.ext.autoconfigure.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.util.ReflectionTestUtils;

public class ThreadPoolAutoConfigurationTest {

    @Configuration
    @EnableAutoConfiguration
    static class Application {
        /**
         * Optional, so the context without any pool property still starts.
         */
        @Autowired(required = false)
        private ExecutorService executor;
    }

    private static ConfigurableApplicationContext start(String... properties) {
        return new SpringApplicationBuilder(Application.class).web(false).properties(properties).run();
    }

    @Test
    public void poolsFollowTheSettings() throws Exception {
        // The try block closes this first context before the configured one starts.
        try (ConfigurableApplicationContext context = start()) {
            assertTrue(context.getBeansOfType(ExecutorService.class).isEmpty());
        }

        // Core 1, max 4 and queue 7 are distinct, so each assertion below can pass only for its
        // own setting.
        ConfigurableApplicationContext context = start("talrevex.threadpool.enabled=true",
                "talrevex.threadpool.coreSize=1", "talrevex.threadpool.maxSize=4", "talrevex.threadpool.queueSize=7",
                "talrevex.threadpool.scheduled.enabled=true", "talrevex.threadpool.scheduled.coreSize=2");
        ExecutorService executorService = context.getBean(Application.class).executor;
        // Reads the wrapper's private field named executor to reach the ThreadPoolExecutor
        // underneath.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ReflectionTestUtils.getField(executorService, "executor");
        assertEquals(1, pool.getCorePoolSize());
        assertEquals(4, pool.getMaximumPoolSize());
        // No task has run yet, so the queue's remaining capacity equals the configured queueSize.
        assertEquals(7, pool.getQueue().remainingCapacity());
        ScheduledExecutorService scheduled = context.getBean(ScheduledExecutorService.class);
        ScheduledThreadPoolExecutor scheduledPool = (ScheduledThreadPoolExecutor) ReflectionTestUtils.getField(scheduled, "executor");
        assertEquals(2, scheduledPool.getCorePoolSize());

        TransmittableThreadLocal<String> user = new TransmittableThreadLocal<>();
        // With core size 1, this first task creates the only worker, and later tasks are queued to
        // it.
        executorService.submit(() -> null).get();
        scheduled.submit(() -> null).get();
        user.set("alice");
        // the workers exist already, so only TTL can carry the value to them
        assertEquals("alice", executorService.submit(user::get).get());
        assertEquals("alice", scheduled.schedule(user::get, 1, TimeUnit.MILLISECONDS).get());

        // Closed by hand rather than in try-with-resources, because the shutdown checks come after
        // the close.
        context.close();
        assertTrue(pool.isShutdown());
        assertTrue(scheduledPool.isShutdown());
    }
}
