/*
 * Registers one BeanPostProcessor for every bean: it walks the container's
 * SpecifiedBeanPostProcessor beans in order and calls the before- or after-initialization method
 * of each one whose type fits. The processors are collected when the bean factory is set, and each
 * processor's result is the bean handed to the next.
 */
package cn.com.talrevex.boot.ext.autoconfigure.core;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.OrderComparator;

/**
 * 应用容器中的 {@link SpecifiedBeanPostProcessor}.
 */
@Configuration
public class SpecifiedBeanPostProcessorAutoConfiguration {

    /**
     * Static, so the container can create this post processor without first creating the
     * configuration class.
     */
    @Bean
    public static BeanPostProcessor specifiedBeanPostProcessorDispatcher() {
        return new SpecifiedBeanPostProcessorDispatcher();
    }

    /**
     * 把每个 bean 按顺序交给类型匹配的 SpecifiedBeanPostProcessor.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static class SpecifiedBeanPostProcessorDispatcher implements BeanPostProcessor, BeanFactoryAware {

        private final List<SpecifiedBeanPostProcessor> processors = new ArrayList<>();

        /**
         * The processors are made here, while the bean post processors are registered, so they
         * see every bean made after that.
         */
        @Override
        public void setBeanFactory(BeanFactory beanFactory) {
            processors.addAll(((ListableBeanFactory) beanFactory).getBeansOfType(SpecifiedBeanPostProcessor.class).values());
            // Lower order values run first, and equal orders keep the order getBeansOfType
            // returned, because the sort is stable.
            OrderComparator.sort(processors);
        }

        @Override
        public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
            return process(bean, beanName, true);
        }

        @Override
        public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
            return process(bean, beanName, false);
        }

        private Object process(Object bean, String beanName, boolean beforeInitialization) {
            for (SpecifiedBeanPostProcessor processor : processors) {
                // The type check is made on the current bean, so an object returned by an earlier
                // processor decides which later processors still match. After a null result none
                // matches, because isInstance(null) is false.
                if (processor.getBeanType().isInstance(bean)) {
                    bean = beforeInitialization ? processor.postProcessBeforeInitialization(bean, beanName)
                            : processor.postProcessAfterInitialization(bean, beanName);
                }
            }
            return bean;
        }
    }
}
