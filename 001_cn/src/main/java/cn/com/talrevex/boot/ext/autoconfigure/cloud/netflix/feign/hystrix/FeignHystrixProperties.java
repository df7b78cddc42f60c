/*
 * Container that Java fills in when FeignHystrixProperty is repeated on one method, type or
 * package.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Holds repeated {@link FeignHystrixProperty} annotations.
 */
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface FeignHystrixProperties {

    // The repeated annotations; getAnnotationsByType unwraps them from here.
    FeignHystrixProperty[] value();
}
