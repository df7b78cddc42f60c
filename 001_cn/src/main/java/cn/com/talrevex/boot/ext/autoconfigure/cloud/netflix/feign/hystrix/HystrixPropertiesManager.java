package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix;

import static com.netflix.hystrix.contrib.javanica.conf.HystrixPropertiesManager.ALLOW_MAXIMUM_SIZE_TO_DIVERGE_FROM_CORE_SIZE;
import static com.netflix.hystrix.contrib.javanica.conf.HystrixPropertiesManager.CORE_SIZE;
import static com.netflix.hystrix.contrib.javanica.conf.HystrixPropertiesManager.KEEP_ALIVE_TIME_MINUTES;
import static com.netflix.hystrix.contrib.javanica.conf.HystrixPropertiesManager.MAXIMUM_SIZE;
import static com.netflix.hystrix.contrib.javanica.conf.HystrixPropertiesManager.MAX_QUEUE_SIZE;
import static com.netflix.hystrix.contrib.javanica.conf.HystrixPropertiesManager.METRICS_ROLLING_STATS_NUM_BUCKETS;
import static com.netflix.hystrix.contrib.javanica.conf.HystrixPropertiesManager.METRICS_ROLLING_STATS_TIME_IN_MILLISECONDS;
import static com.netflix.hystrix.contrib.javanica.conf.HystrixPropertiesManager.QUEUE_SIZE_REJECTION_THRESHOLD;

import com.google.common.collect.Sets;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolProperties;
import com.netflix.hystrix.contrib.javanica.annotation.HystrixProperty;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Turns {@link FeignHystrixProperty} lists into Hystrix setters through hystrix-javanica's
 * HystrixPropertiesManager. One list may hold command and thread pool properties; each method
 * applies its own kind in list order, so a later duplicate name wins.
 */
public final class HystrixPropertiesManager {

    private static final Set<String> THREAD_POOL_ONLY = Sets.newHashSet(MAX_QUEUE_SIZE, CORE_SIZE, MAXIMUM_SIZE,
            ALLOW_MAXIMUM_SIZE_TO_DIVERGE_FROM_CORE_SIZE, KEEP_ALIVE_TIME_MINUTES, QUEUE_SIZE_REJECTION_THRESHOLD);

    /**
     * The metrics.rollingStats properties belong to both kinds.
     */
    private static final Set<String> THREAD_POOL = Sets.union(THREAD_POOL_ONLY,
            Sets.newHashSet(METRICS_ROLLING_STATS_NUM_BUCKETS, METRICS_ROLLING_STATS_TIME_IN_MILLISECONDS));

    private HystrixPropertiesManager() {
    }

    /**
     * @throws IllegalArgumentException for a name of neither kind or a bad value
     */
    public static HystrixCommandProperties.Setter initializeCommandProperties(List<FeignHystrixProperty> properties) {
        List<HystrixProperty> commandProperties = new ArrayList<>();
        for (FeignHystrixProperty property : properties) {
            if (!THREAD_POOL_ONLY.contains(property.name())) {
                commandProperties.add(toHystrixProperty(property));
            }
        }
        return com.netflix.hystrix.contrib.javanica.conf.HystrixPropertiesManager.initializeCommandProperties(commandProperties);
    }

    /**
     * @throws IllegalArgumentException for a name of neither kind or a bad value
     */
    public static HystrixThreadPoolProperties.Setter initializeThreadPoolProperties(List<FeignHystrixProperty> properties) {
        List<HystrixProperty> threadPoolProperties = new ArrayList<>();
        for (FeignHystrixProperty property : properties) {
            if (THREAD_POOL.contains(property.name())) {
                threadPoolProperties.add(toHystrixProperty(property));
            } else {
                // not a thread pool property: javanica rejects it unless it is a command property
                com.netflix.hystrix.contrib.javanica.conf.HystrixPropertiesManager.initializeCommandProperties(
                        Collections.singletonList(toHystrixProperty(property)));
            }
        }
        return com.netflix.hystrix.contrib.javanica.conf.HystrixPropertiesManager.initializeThreadPoolProperties(threadPoolProperties);
    }

    private static HystrixProperty toHystrixProperty(final FeignHystrixProperty property) {
        return new HystrixProperty() {
            @Override
            public String name() {
                return property.name();
            }

            @Override
            public String value() {
                return property.value();
            }

            @Override
            public Class<? extends Annotation> annotationType() {
                return HystrixProperty.class;
            }
        };
    }
}
