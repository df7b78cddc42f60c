package cn.com.talrevex.wolf.netflix.feign;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the maker's library: marks a Feign interface, or names the client of a package.
 */
@Target({ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AdvancedFeignClient {

    String name() default "";

    String value() default "";
}
