package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Feign hystrix 注解. 用于客户端调用.
 */

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface FeignHystrixCommand {

    /**
     * 配置groupKey.
     */
    String groupKey() default "";

    /**
     * 配置commandKey.
     */
    String commandKey() default "";

    /**
     * 配置threadPoolKey.
     */
    String threadPoolKey() default "";

    /**
     * 配置HystrixProperty.
     */
    FeignHystrixProperty[] properties() default {};
}
