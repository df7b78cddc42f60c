package cn.com.talrevex.boot.ext.autoconfigure.core;

import org.springframework.beans.BeansException;
import org.springframework.core.Ordered;

/**
 * 只处理指定类型 bean 的 BeanPostProcessor. {@link SpecifiedBeanPostProcessorAutoConfiguration}
 * 按 {@link #getOrder()} 把每个是 {@link #getBeanType()} 实例的 bean 交给它.
 *
 * @param <T> 处理的 bean 类型
 */
public interface SpecifiedBeanPostProcessor<T> extends Ordered {

    Class<T> getBeanType();

    Object postProcessBeforeInitialization(T bean, String beanName) throws BeansException;

    Object postProcessAfterInitialization(T bean, String beanName) throws BeansException;
}
