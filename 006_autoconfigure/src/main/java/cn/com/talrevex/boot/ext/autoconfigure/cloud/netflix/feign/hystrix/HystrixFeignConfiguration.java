/*
 * Spring configuration, active when Hystrix and HystrixFeign are on the classpath, that supplies a
 * Feign builder, an error decoder and a retryer. The builder's setter factory builds one Hystrix
 * setter per Feign method. It resolves group, command and thread-pool keys from
 * FeignHystrixCommand annotations, preferring the method over the class. It then gathers
 * FeignHystrixProperty values in the order outer packages, inner packages, class, method and feeds
 * that list to HystrixPropertiesManager. Thread-pool settings on a class or method are rejected
 * when the pool would fall back to the default group name. CustomRetryer allows at most one retry,
 * and only for rejected executions.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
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
import java.util.Arrays;
import java.util.List;
import java.util.Set;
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
public class HystrixFeignConfiguration {
	
	// Hystrix thread-pool property names; any of them on a class or method triggers the check in
	// validateHystrixThreadPoolKeyPropertiesNotExists.
	private static final Set<String> hystrixThreadPoolKeyNames = Sets.newHashSet("maxQueueSize", "coreSize", "maximumSize",
			"allowMaximumSizeToDivergeFromCoreSize", "keepAliveTimeMinutes", "queueSizeRejectionThreshold", "metrics.rollingStats.numBuckets",
			"metrics.rollingStats.timeInMilliseconds");
	
	// Prototype scope gives every injection a fresh builder; with matchIfMissing the bean is
	// created unless feign.hystrix.enabled is explicitly set to a value other than true.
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
	
	final class HystrixFeignSetterFactory implements SetterFactory {
		
		@Override
		public HystrixCommand.Setter create(Target<?> target, Method method) {
			// Fallbacks: the group is the Feign target name and the command is Feign's config key
			// for the type and method.
			String defaultGroupKey = target.name();
			String defaultCommandKey = Feign.configKey(target.type(), method);
			// 方法上的
			FeignHystrixCommand methodCommand = method.getAnnotation(FeignHystrixCommand.class);
			FeignHystrixProperty[] methodProperties = method.getAnnotationsByType(FeignHystrixProperty.class);
			// 类上的
			FeignHystrixCommand classCommand = target.type().getAnnotation(FeignHystrixCommand.class);
			FeignHystrixProperty[] classProperties = target.type().getAnnotationsByType(FeignHystrixProperty.class);
			
			final List<FeignHystrixCommand> commands = new ArrayList<>();
			// Method first, so findFirst below prefers the method's key over the class's.
			commands.add(methodCommand);
			commands.add(classCommand);
			
			String groupKey = commands.stream().filter(c -> c != null && StringUtils.isNotBlank(c.groupKey()))
					.findFirst().map(c -> c.groupKey()).orElse(defaultGroupKey);
			// The command key comes only from the method annotation; a class-level commandKey is
			// never read.
			String commandKey = (methodCommand == null || StringUtils.isBlank(methodCommand.commandKey()))
					? defaultCommandKey : methodCommand.commandKey();
			// A null pool key means Hystrix derives the pool from the group key.
			String threadPoolKey = commands.stream().filter(c -> c != null && StringUtils.isNotBlank(c.threadPoolKey()))
					.findFirst().map(c -> c.threadPoolKey()).orElse(null);

			HystrixCommand.Setter setter = HystrixCommand.Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(groupKey));
			setter.andCommandKey(HystrixCommandKey.Factory.asKey(commandKey));
			if(threadPoolKey != null) {
				setter.andThreadPoolKey(HystrixThreadPoolKey.Factory.asKey(threadPoolKey));
			}
			
			List<FeignHystrixProperty> allProperties = new ArrayList<>();
			List<FeignHystrixProperty> packageProperties = new ArrayList<>();
			injectPropertiesFromPackages(target.type().getPackage().getName(), packageProperties);
			// Packages were collected innermost first, so reversing puts the outermost package's
			// properties at the front of the list.
			packageProperties = Lists.reverse(packageProperties);
			allProperties.addAll(packageProperties);
			
			List<FeignHystrixProperty> classAndMethodProperties = new ArrayList<>();
			if(classCommand != null) {
				if(!ArrayUtils.isEmpty(classCommand.properties())) {
					for (FeignHystrixProperty p : classCommand.properties()) {
						classAndMethodProperties.add(p);
					}
				}
			}
			if(!ArrayUtils.isEmpty(classProperties)) {
				for (FeignHystrixProperty p : classProperties) {
					classAndMethodProperties.add(p);
				}
			}
			if(methodCommand != null) {
				if(!ArrayUtils.isEmpty(methodCommand.properties())) {
					for (FeignHystrixProperty p : methodCommand.properties()) {
						classAndMethodProperties.add(p);
					}
				}
			}
			if(!ArrayUtils.isEmpty(methodProperties)) {
				for (FeignHystrixProperty p : methodProperties) {
					classAndMethodProperties.add(p);
				}
			}
			
			// Example: target "users" with no keys set gives groupKey "users" and no pool key, so
			// the check runs. Package-level properties are never part of this check.
			if(threadPoolKey == null && StringUtils.equals(defaultGroupKey, groupKey)
					|| threadPoolKey != null && StringUtils.equals(threadPoolKey, defaultGroupKey)) {
				validateHystrixThreadPoolKeyPropertiesNotExists(classAndMethodProperties, target.type(), method);
			}
			
			allProperties.addAll(classAndMethodProperties);
			// Command and thread-pool defaults are both built from the same combined list.
			setter.andCommandPropertiesDefaults(HystrixPropertiesManager.initializeCommandProperties(allProperties));
			setter.andThreadPoolPropertiesDefaults(
					HystrixPropertiesManager.initializeThreadPoolProperties(allProperties));
			return setter;
		}
		
		private void validateHystrixThreadPoolKeyPropertiesNotExists(List<FeignHystrixProperty> classAndMethodProperties, Class<?> clazz, Method method) {
			for (FeignHystrixProperty p : classAndMethodProperties) {
				if(hystrixThreadPoolKeyNames.contains(p.name())) {
					throw new IllegalStateException(String.format("如果方法或类上没有指定非默认的groupKey/threadPoolKey（可以使用@FeignHystrixCommand注解指定），则你不能指定Hystrix线程池相关的配置，但是你指定了`%s`, 请检查类:`%s`, 方法: `%s` (警告：对于Hystrix线程池配置，hystrix会始终使用首次加载的配置，如果你在多个类或多个方法上对于同一个threadPoolKey指定了不同的线程池配置，则哪个配置生效是不确定的.)", p.name(), clazz.getName(), method.getName()));
				}
			}
		}
		
		/**
		 * Walks from the given package up to the top level, appending each level's annotations, so
		 * the innermost package's entries come first.
		 */
		private void injectPropertiesFromPackages(String packageName, List<FeignHystrixProperty> packageProperties) {
			if (packageName == null) {
				return;
			}
			
			// 加载package-info以便Package.getPackage能取到包上的注解
			try {
				Class.forName(packageName + ".package-info");
			} catch (ClassNotFoundException e) {
				// 该包没有package-info时忽略
			}
			
			Package pkg = Package.getPackage(packageName);
			// A package not yet defined contributes nothing, but its parents are still searched.
			if (pkg == null) {
				injectPropertiesFromPackages(parentPackage(packageName), packageProperties);
				return;
			}
			FeignHystrixProperty[] properties = pkg.getAnnotationsByType(FeignHystrixProperty.class);
			if (!ArrayUtils.isEmpty(properties)) {
				// Example: "com.example.api" has level 3 and passes, while "com.example" has level
				// 2 and throws.
				int packageLevel = org.apache.commons.lang3.StringUtils.split(packageName, ".").length;
				if (packageLevel < 3) {
					throw new IllegalStateException(String.format(
							"@FeignHystrixProperty must be annotated on a package have at least %d levels, current package is : %s, level is: %d",
							3, packageName, packageLevel));
				}
				packageProperties.addAll(Arrays.asList(properties));
			}
			injectPropertiesFromPackages(parentPackage(packageName), packageProperties);
		}
		
		private String parentPackage(String packageName) {
			int idx = packageName.lastIndexOf(".");
			// A top-level package has no parent; the null ends the recursion in injectPropertiesFromPackages.
			if (idx == -1) {
				return null;
			}
			return packageName.substring(0, idx);
		}
	}
	
	// Attempt counts live on the instance; clone returns a fresh one with the count reset to 1.
	@Configuration
	public static class CustomRetryer implements Retryer {
		
		private int maxAttempts = 2;
		private int attempt = 1;
		
		@Override
		public void continueOrPropagate(RetryableException e) {
			// attempt starts at 1 and maxAttempts is 2, so the first call goes on (count becomes
			// 2) and the second call throws: at most one retry.
			if (attempt++ >= maxAttempts) {
				throw e;
			}
			
			Throwable cause = e.getCause();
			if(cause == null) {
				throw e;
			}
			
			// Only a RejectedExecutionException cause is retried, after a 50 ms pause; any other
			// cause propagates at once.
			if (cause instanceof RejectedExecutionException) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					// The interrupt flag is restored, yet the method still returns normally, so
					// the retry goes ahead.
					Thread.currentThread().interrupt();
				}
			} else {
				throw e;
			}
		}
		
		@Override
		public Retryer clone() {
			return new CustomRetryer();
		}
	}

}
