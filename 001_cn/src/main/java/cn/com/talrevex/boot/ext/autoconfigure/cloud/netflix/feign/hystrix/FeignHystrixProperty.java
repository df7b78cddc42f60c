package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 一个 Hystrix command 或线程池属性. 可用于方法、类和包, 可重复.
 */
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(FeignHystrixProperties.class)
@Documented
public @interface FeignHystrixProperty {

    /**
     * 属性名, 如 execution.isolation.thread.timeoutInMilliseconds 或 coreSize.
     */
    String name();

    /**
     * 属性值.
     */
    String value();
}
