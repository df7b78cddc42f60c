/*
 * Builds Feign clients that wrap each call in a Hystrix command when Hystrix and HystrixFeign are
 * on the classpath, unless feign.hystrix.enabled is false or another Feign.Builder bean exists.
 * The setter factory takes Hystrix group, command and thread-pool keys and property defaults from
 * FeignHystrixCommand and FeignHystrixProperty annotations on the client interface and its
 * methods. It falls back to the target name and Feign's config key. The configuration also
 * registers an error decoder and a retryer that permits a single retry.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix;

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

@Configuration
@ConditionalOnClass({ HystrixCommand.class, HystrixFeign.class })
public class HystrixFeignAutoConfiguration {
    @Bean
    @Scope("prototype")
    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "feign.hystrix.enabled", matchIfMissing = true)
    public Feign.Builder feignHystrixBuilder() {
        return HystrixFeign.builder().setterFactory(new HystrixFeignSetterFactory());
    }

    @Bean
    public ErrorDecoder feignErrorDecoder() {
        return new FeignErrorDecoder();
    }

    // Registered as a bean through @Configuration; the attempt counter lives in the instance, and
    // clone returns a fresh one so each request starts counting from 1.
    @Configuration
    public static class CustomRetryer implements Retryer {
        private int maxAttempts = 2;
        private int attempt = 1;

        @Override
        public void continueOrPropagate(RetryableException e) {
            // With maxAttempts 2, the first call sees 1 >= 2 as false and moves attempt to 2,
            // allowing one retry; the second call sees 2 >= 2 and rethrows.
            if (attempt++ >= maxAttempts) {
                throw e;
            }
            // A retryable exception without an underlying cause is propagated at once instead of
            // being retried.
            Throwable cause = e.getCause();
            if (cause == null) {
                throw e;
            }
            // 如果被拒绝，等待50毫秒
            if (cause instanceof RejectedExecutionException) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e1) {
                    // The interrupt flag is restored, and the retry still goes ahead.
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public Retryer clone() {
            return new CustomRetryer();
        }
    }

    final class HystrixFeignSetterFactory implements SetterFactory {
        @Override
        public HystrixCommand.Setter create(Target<?> target, Method method) {
            String defaultGroupKey = target.name();
            String defaultCommandKey = Feign.configKey(target.type(), method);
            FeignHystrixCommand methodCommand = method.getAnnotation(FeignHystrixCommand.class);
            FeignHystrixProperty[] methodProperties = method.getAnnotationsByType(FeignHystrixProperty.class);
            FeignHystrixCommand classCommand = target.type().getAnnotation(FeignHystrixCommand.class);
            FeignHystrixProperty[] classProperties = target.type().getAnnotationsByType(FeignHystrixProperty.class);

            List<FeignHystrixCommand> commands = new ArrayList<>();
            // Method annotation is added first, so a non-blank group or thread-pool key on the
            // method wins over the one on the interface.
            commands.add(methodCommand);
            commands.add(classCommand);

            String groupKey = commands
                    .stream()
                    .filter(c -> c != null && StringUtils.isNotBlank(c.groupKey()))
                    .findFirst()
                    .map(c -> c.groupKey())
                    .orElse(defaultGroupKey);
            // Only the method annotation can override the command key; otherwise Feign.configKey
            // is used, for example "Client#get(String)".
            String commandKey = methodCommand != null && !StringUtils.isBlank(methodCommand.commandKey())
                    ? methodCommand.commandKey()
                    : defaultCommandKey;
            String threadPoolKey = commands
                    .stream()
                    .filter(c -> c != null && StringUtils.isNotBlank(c.threadPoolKey()))
                    .findFirst().map(c -> c.threadPoolKey())
                    .orElse(null);

            HystrixCommand.Setter setter = HystrixCommand.Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(groupKey));
            setter.andCommandKey(HystrixCommandKey.Factory.asKey(commandKey));
            if (threadPoolKey != null) {
                setter.andThreadPoolKey(HystrixThreadPoolKey.Factory.asKey(threadPoolKey));
            }

            // Properties are gathered in this order: interface command, interface repeatable
            // annotations, method command, method repeatable annotations.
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
            // The same combined list feeds both command and thread-pool defaults.
            setter.andCommandPropertiesDefaults(HystrixPropertiesManager.initializeCommandProperties(allProperties));
            setter.andThreadPoolPropertiesDefaults(HystrixPropertiesManager.initializeThreadPoolProperties(allProperties));
            return setter;
        }
    }
}
