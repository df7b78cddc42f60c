/*
 * Spring configuration, active when Hystrix and HystrixFeign are on the classpath, that supplies a
 * Hystrix-enabled Feign builder, an error decoder and a retryer. The builder's setter factory
 * gives each Feign method a Hystrix group, command and thread-pool key. It looks at annotations on
 * the method first, then on the client interface, and falls back to the client name and Feign's
 * config key. It also merges property annotations from the class and the method into command and
 * thread-pool defaults. The retryer allows one retry after 50 ms, and only when the cause is a
 * RejectedExecutionException.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix;

import cn.com.talrevex.wolf.netflix.feign.hystrix.FeignHystrixCommand;
import cn.com.talrevex.wolf.netflix.feign.hystrix.FeignHystrixProperty;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixThreadPoolKey;

import feign.Feign;
import feign.RetryableException;
import feign.Retryer;
import feign.Target;
import feign.codec.ErrorDecoder;
import feign.hystrix.HystrixFeign;
import feign.hystrix.SetterFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * 项目名称：boot-ext
 * hystrix feign 配置
 */
@Configuration
@ConditionalOnClass({HystrixCommand.class, HystrixFeign.class})
public class HystrixFeignConfiguration {


    /**
     * 重写 feign builder，使其获取带 hystrix 的 feign
     *
     * @return
     */
    @Bean
    @Scope("prototype")
    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "feign.hystrix.enabled", matchIfMissing = true)
    public Feign.Builder feignHystrixBuilder() {
        // Prototype scope hands out a fresh builder on each lookup; it is only defined when no
        // other Feign.Builder bean exists and feign.hystrix.enabled is true or unset.
        return HystrixFeign.builder().setterFactory(new HystrixFeignSetterFactory());
    }

    /**
     * 使用自定义的错误解码器
     *
     * @return
     */
    @Bean
    public ErrorDecoder feignErrorDecoder() {
        // Unlike the builder, this bean has no property or missing-bean condition.
        return new FeignErrorDecoder();
    }

    /**
     * 自定义重试
     * 仅重试线程池拒绝执行（RejectedExecutionException）引起的异常
     */
    @Configuration
    public static class CustomRetryer implements Retryer {

        /**
         * The counter is per instance; clone below starts a new one at 1 instead of copying the
         * current count.
         */
        private int maxAttempts = 2;
        private int attempt = 1;

        @Override
        public void continueOrPropagate(RetryableException e) {
            // Post-increment compares before counting: the first call checks 1 >= 2 (false,
            // attempt becomes 2), the second checks 2 >= 2 and rethrows, so each instance allows
            // one retry.
            if (attempt++ >= maxAttempts) {
                throw e;
            }
            // A missing cause or any cause other than RejectedExecutionException propagates at
            // once.
            Throwable cause = e.getCause();
            if (cause == null) {
                throw e;
            } else if (cause instanceof RejectedExecutionException) {
                try {
                    //休眠50ms之后重试
                    Thread.sleep(50);
                } catch (InterruptedException interruptedException) {
                    // The interrupt flag is restored and the method returns normally, so the retry
                    // still goes ahead, just without the full wait.
                    Thread.currentThread().interrupt();
                }
            } else {
                throw e;
            }
        }

        @Override
        public Retryer clone() {
            // Returns a new instance rather than this one, so each copy gets the full attempt
            // budget.
            return new CustomRetryer();
        }
    }

    /**
     * 用于构建hystrixCommand setter
     */
    final class HystrixFeignSetterFactory implements SetterFactory {

        @Override
        public HystrixCommand.Setter create(Target<?> target, Method method) {
            // 默认为@FeignClient的name属性
            String defaultGroupKey = target.name();
            // Feign's config key has the form "Interface#method(ParamType,...)", which gives each
            // method its own command key by default.
            String defaultCommandKey = Feign.configKey(target.type(), method);

            String groupKey = null;
            String commandKey = null;
            String threadPoolKey = null;

            FeignHystrixCommand methodCommand = method.getAnnotation(FeignHystrixCommand.class);
            // getAnnotationsByType returns an empty array, never null, when no annotation is
            // present.
            FeignHystrixProperty[] methodProperties = method.getAnnotationsByType(FeignHystrixProperty.class);
            FeignHystrixCommand classCommand = target.type().getAnnotation(FeignHystrixCommand.class);
            FeignHystrixProperty[] classProperties = target.type().getAnnotationsByType(FeignHystrixProperty.class);

            // List order sets precedence, method before class; either entry may be null, which is
            // why both stream filters check for null.
            final List<FeignHystrixCommand> commands = new ArrayList<>();
            commands.add(methodCommand);
            commands.add(classCommand);

            // use groupKey of method first, then of class and
            // finally use target name as groupKey
            groupKey = commands.stream()
                .filter(c -> c != null && StringUtils.isNotBlank(c.groupKey()))
                .findFirst()
                .map(c -> c.groupKey())
                .orElse(defaultGroupKey);

            // use commandKey of method first, otherwise defaultCommandKey
            commandKey = methodCommand != null && !StringUtils.isBlank(methodCommand.commandKey()) ?
                methodCommand.commandKey() : defaultCommandKey;

            // use threadPoolKey of method first, then of class,
            // otherwise leave it unset
            threadPoolKey = commands.stream()
                .filter(c -> c != null && StringUtils.isNotBlank(c.threadPoolKey()))
                .findFirst()
                .map(c -> c.threadPoolKey())
                .orElse(null);

            HystrixCommand.Setter setter =
               HystrixCommand.Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(groupKey));

            setter.andCommandKey(HystrixCommandKey.Factory.asKey(commandKey));

            // With no thread-pool key, Hystrix uses the group key to pick the pool, so all methods
            // of one client share a pool unless a key is set.
            if (threadPoolKey != null) {
                setter.andThreadPoolKey(HystrixThreadPoolKey.Factory.asKey(threadPoolKey));
            }

            // Properties are appended in the order class command, class property annotations,
            // method command, method property annotations, so method-level entries come after
            // class-level ones; how duplicates resolve is up to HystrixPropertiesManager.
            List<FeignHystrixProperty> allProperties = new ArrayList<>();
            if (classCommand != null && !ArrayUtils.isEmpty(classCommand.properties())) {
                for (FeignHystrixProperty p : classCommand.properties()) {
                    allProperties.add(p);
                }
            }
            if (!ArrayUtils.isEmpty(classProperties)) {
                for (FeignHystrixProperty p : classProperties) {
                    allProperties.add(p);
                }
            }
            if (methodCommand != null && !ArrayUtils.isEmpty(methodCommand.properties())) {
                for (FeignHystrixProperty p : methodCommand.properties()) {
                    allProperties.add(p);
                }
            }
            if (!ArrayUtils.isEmpty(methodProperties)) {
                for (FeignHystrixProperty p : methodProperties) {
                    allProperties.add(p);
                }
            }

            // The same merged list is passed to both initializers.
            setter.andCommandPropertiesDefaults(
                HystrixPropertiesManager.initializeCommandProperties(allProperties));
            setter.andThreadPoolPropertiesDefaults(
                HystrixPropertiesManager.initializeThreadPoolProperties(allProperties));

            return setter;
        }
    }
}
