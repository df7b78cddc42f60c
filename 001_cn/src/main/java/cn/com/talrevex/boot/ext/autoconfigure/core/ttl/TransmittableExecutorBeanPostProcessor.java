/*
 * Replaces executor beans after initialization with TtlExecutors wrappers and returns every other
 * bean unchanged; before initialization it does nothing.
 */
package cn.com.talrevex.boot.ext.autoconfigure.core.ttl;

import cn.com.talrevex.boot.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.talrevex.boot.ext.autoconfigure.threadpool.wrapper.TtlExecutors;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * 把线程池 bean 包装为提交任务时传递 TransmittableThreadLocal 值的实现.
 * 既可作为 SpecifiedBeanPostProcessor, 也可作为普通的 BeanPostProcessor 使用.
 */
public class TransmittableExecutorBeanPostProcessor implements SpecifiedBeanPostProcessor<Object>, BeanPostProcessor {

    @Override
    public Class<Object> getBeanType() {
        // Object makes the dispatcher offer it every bean, and the instanceof checks below pick
        // out the executors.
        return Object.class;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // The scheduled case comes first because ScheduledThreadPoolExecutor extends
        // ThreadPoolExecutor. Checking ThreadPoolExecutor first would send a scheduled pool to the
        // non-scheduled wrapper.
        if (bean instanceof ScheduledThreadPoolExecutor) {
            return TtlExecutors.getScheduledExecutorServiceWrapper((ScheduledThreadPoolExecutor) bean);
        }
        if (bean instanceof ThreadPoolExecutor) {
            return TtlExecutors.getThreadPoolExecutorWrapper((ThreadPoolExecutor) bean);
        }
        return bean;
    }
}
