/*
 * Marks incoming web requests as pressure-test traffic and makes that mark visible to pooled
 * threads and data sources. It is active only when /autoconfig/perftest.properties is on the
 * classpath and TransmittableThreadLocal is available. A web interceptor, placed first in the MVC
 * interceptor list, sets the shared TransmittableThreadLocalHolder flag when the request carries
 * _talrevexPerf as 1 or true, and clears the flag when the request completes. An executor
 * post-processor lets tasks submitted to thread pools inherit that flag. A data source
 * post-processor wraps every DataSource bean in PerfTestRoutingDataSource.
 */
package cn.com.talrevex.boot.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.talrevex.boot.ext.autoconfigure.core.ttl.TransmittableExecutorBeanPostProcessor;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 压力测试配置类，主要做几件事情:
 * 1) 增加拦截器用于在套件收到请求时进行处理判断
 * 2) 使用PerfTestRoutingDataSource对所有的DataSource进行代理
 * 3) 将线程池替换为支持线程上下文传递的实现
 */
@Configuration
@ConditionalOnResource(resources = "/autoconfig/perftest.properties")
@ConditionalOnClass({ TransmittableThreadLocal.class })
public class PerfTestAutoConfiguration {
	/**
	 * 存放线程变量的地方
	 */
	public static class TransmittableThreadLocalHolder {
		/**
		 * Holds Boolean.TRUE for a marked request and stays unset otherwise, so a null value means
		 * the current request is not a pressure test.
		 */
		public static final TransmittableThreadLocal<Boolean> threadLocal2PressureTest = new TransmittableThreadLocal<>();
	}

	@Configuration
	@ConditionalOnResource(resources = "/autoconfig/perftest.properties")
	@ConditionalOnClass({ TransmittableThreadLocal.class })
	@ConditionalOnWebApplication
	static public class WebConfiguration extends WebMvcConfigurerAdapter {
		/**
		 * 在InterceptorRegistration前加入一个处理类，需要排在其他业务拦截器的前方，
		 * 在请求处理过程中判断并修改相关变量的行为
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void addInterceptors(InterceptorRegistry registry) {
			// 此处判断是否已经加入了同样用途的interceptor，是则不加
			try {
				// Reads the registry's private registrations list by reflection so the new entry
				// can be put at its head; any failure, such as the field being absent, ends up
				// rethrown as a RuntimeException below.
				Field field = registry.getClass().getDeclaredField("registrations");
				field.setAccessible(true);
				List<InterceptorRegistration> registrations = (List<InterceptorRegistration>) field.get(registry);
				for (InterceptorRegistration r: registrations) {
					// The marker subclass makes repeated calls idempotent: if an earlier call
					// already inserted it, nothing is added again.
					if (r instanceof InternalInterceptorRegistration) {
						return; // 已经加入，不再加入
					}
				}
				
				InternalInterceptorRegistration registration = new InternalInterceptorRegistration(pressureTestInterceptor());
				registration.addPathPatterns("/**");
				if (registrations.isEmpty()) {
					registrations.add(registration);
				} else {
					// Index 0 puts the pressure-test interceptor ahead of every interceptor
					// already registered, so business interceptors run with the flag already set.
					registrations.add(0, registration);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * 用于标识的
		 *
		 */
		private class InternalInterceptorRegistration extends InterceptorRegistration {
			public InternalInterceptorRegistration(HandlerInterceptor interceptor) {
				super(interceptor);
			}
		}

		private HandlerInterceptor pressureTestInterceptor() {
			return new HandlerInterceptorAdapter() {
				@Override
				public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object o) throws Exception {
					// 这里采用先清空设置，开始判断变量的行为，这样可以防止错误的使用场景（/forward/include方法中增加变量后没有清空）
					TransmittableThreadLocalHolder.threadLocal2PressureTest.remove();

					// 1. 判断是否为压测环境中
					boolean isTestMode = false;
					// The request parameter is checked first; the cookies are examined only when
					// the parameter is missing or holds another value, e.g. _talrevexPerf=0.
					String testInParameter = request.getParameter("_talrevexPerf");
					if (testInParameter != null && ("1".equals(testInParameter)
							|| "true".equals(testInParameter))) {
						isTestMode = true;
					} else {
						Cookie[] cookies = request.getCookies();
						if (cookies != null) {
							for (Cookie cookie: cookies) {
								// Any matching cookie sets the mark, and the loop does not stop
								// early, so a later cookie of the same name with another value
								// cannot undo it.
								if ("_talrevexPerf".equals(cookie.getName()) &&
										("1".equals(cookie.getValue()) || "true".equals(cookie.getValue()))) {
									isTestMode = true;
								}
							}
						}
					}

					// 2. 放入线程变量中
					if (isTestMode) {
						TransmittableThreadLocalHolder.threadLocal2PressureTest.set(true);
					}

					// Always continues the chain; the interceptor only records the mark and never
					// rejects a request.
					return true;
				}

				@Override
				public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
					// Clearing here keeps a reused servlet thread from carrying the mark into the
					// next request it serves.
					TransmittableThreadLocalHolder.threadLocal2PressureTest.remove();
				}
			};
		}
	}

	/**
	 * 将默认的ThreadLocal变量替换为支持线程上下文传递功能的变量
	 */
	@Configuration
	@ConditionalOnResource(resources = "/autoconfig/perftest.properties")
	@ConditionalOnClass({TransmittableThreadLocal.class})
	public static class TransmittableThreadLocalConfigurer {

		/**
		 * 将线程池中所有的Executor提交任务时候的对象替换为支持线程上下文传递的实现
		 *
		 * @see java.util.concurrent.ExecutorService
		 */
		@Bean
		public SpecifiedBeanPostProcessor perfTestExecutorServiceBeanPostProcessor() {
			return new TransmittableExecutorBeanPostProcessor();
		}
	}

	/**
	 * 针对所有的数据源进行处理
	 *
	 */
	@Configuration
	@ConditionalOnResource(resources = "/autoconfig/perftest.properties")
	@ConditionalOnClass({AbstractRoutingDataSource.class, TransmittableThreadLocal.class})
	public static class DataSourceConfigurer {
		@Bean
		public SpecifiedBeanPostProcessor perfTestDataSourcePostProcessor() {
			return new SpecifiedBeanPostProcessor<DataSource>() {
				@Override
				public int getOrder() {
					return -2;
				}

				@Override
				public Class<DataSource> getBeanType() {
					return DataSource.class;
				}

				@Override
				public Object postProcessBeforeInitialization(DataSource bean, String beanName) throws BeansException {
					// Nothing happens before initialization; wrapping waits until the original
					// bean is fully initialized.
					return bean;
				}

				@Override
				public Object postProcessAfterInitialization(DataSource bean, String beanName) throws BeansException {
					Object o = bean;
					// Beans that are already PerfTestRoutingDataSource instances are returned
					// unchanged, so a data source is never wrapped twice; every other DataSource
					// is replaced by a wrapper around it.
					if (!(bean instanceof PerfTestRoutingDataSource)) {
						PerfTestRoutingDataSource ts = new PerfTestRoutingDataSource(bean);
						ts.afterPropertiesSet();    // 手动创建的对象需要自行调用初始化函数
						o = ts;
					}
					return o;
				}
			};
		}
	}
}
