/*
 * Marks load-test requests and carries that mark through the application, for Spring web
 * applications that have TransmittableThreadLocal on the classpath. A handler interceptor, forced
 * to the front of the MVC interceptor list, reads a request parameter or cookie named
 * _talrevexPerf. It stores true in a shared TransmittableThreadLocal for the length of the request
 * and clears it when the request completes. Two bean post-processors are also registered. One is a
 * TransmittableExecutorBeanPostProcessor, and the other replaces each DataSource bean with a
 * PerfTestRoutingDataSource built around it.
 */
package cn.com.talrevex.boot.ext.autoconfigure.test;

import cn.com.talrevex.boot.ext.autoconfigure.perftest.PerfTestRoutingDataSource;
import cn.com.talrevex.boot.ext.autoconfigure.core.ttl.TransmittableExecutorBeanPostProcessor;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.lang.reflect.Field;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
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
 * 压测配置：识别压测流量，并在线程间传递压测标志
 */
@Configuration
@ConditionalOnClass(TransmittableThreadLocal.class)
public class PerfTestAutoConfiguration {

    /**
     * Holds the flag that the interceptor writes; it is either true or absent (get returns null),
     * never false.
     */
    public static class TransmittableThreadLocalHolder {
        //压测标示，如果是压测流量则为true
        protected static final TransmittableThreadLocal<Boolean> threadLocal2PressureTest = new TransmittableThreadLocal<Boolean>();
    }

    @Configuration
    @ConditionalOnClass(TransmittableThreadLocal.class)
    @ConditionalOnWebApplication
    public static class WebConfiguration extends WebMvcConfigurerAdapter {
        /**
         * 添加拦截器
         */
        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            //此处不直接使用 addInterceptor(HandlerInterceptor)方法，因为此方法会追加到末尾，就导致，执行的时候，不是第一个
            try {
                //通过反射获取构造后的registrations来添加，这样保证这个拦截器的顺序在最前面
                Field field = registry.getClass().getDeclaredField("registrations");
                // Reflection bypasses the field's access check; if the registry is a subclass,
                // getDeclaredField finds nothing and the catch below fails startup.
                field.setAccessible(true);
                @SuppressWarnings("unchecked")
                List<InterceptorRegistration> registrations = (List<InterceptorRegistration>) field.get(registry);
                // The registration is built directly so it can be inserted at a chosen index
                // instead of being appended by addInterceptor.
                InterceptorRegistration registration = new InterceptorRegistration(pressureTestInterceptor());
                registration.addPathPatterns("/**");
                // Either branch leaves the new registration at index 0, so it runs before every
                // interceptor added earlier.
                if (registrations.isEmpty()) {
                    registrations.add(registration);
                } else {
                    registrations.add(0, registration);
                }
            } catch (Exception e) {
                // Any reflection failure is rethrown unchecked, so the context fails to start
                // instead of silently running without the interceptor.
                throw new RuntimeException(e);
            }

        }

        /**
         * 创建压测标识拦截器
         */
        private HandlerInterceptor pressureTestInterceptor() {
            return new HandlerInterceptorAdapter() {
                /**
                 * 请求进入时识别是否压测流量
                 */
                @Override
                public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
                    //先移除一下，避免线程遗留信息
                    TransmittableThreadLocalHolder.threadLocal2PressureTest.remove();

                    // The parameter wins when it is on. Cookies are checked only otherwise, so
                    // ?_talrevexPerf=0 together with a cookie _talrevexPerf=true still gives test
                    // mode.
                    boolean isTestMode = false;
                    //开启参数
                    String testInParameter = request.getParameter("_talrevexPerf");
                    //如果参数有开启压测
                    if (testInParameter != null && ("1".equals(testInParameter) || "true".equals(testInParameter))) {
                        isTestMode = true;
                    } else {
                        //cookie开关方式
                        Cookie[] cookies = request.getCookies();
                        if (cookies != null) {
                            for (Cookie cookie : cookies) {
                                // The loop never resets the flag, so one matching cookie is enough
                                // even if other cookies with the same name hold other values.
                                if ("_talrevexPerf".equals(cookie.getName()) && ("1".equals(cookie.getValue()) || "true".equals(cookie.getValue()))) {
                                    isTestMode = true;
                                }
                            }
                        }
                    }
                    // Non-test requests leave the flag removed rather than set to false, so
                    // readers must treat null as normal traffic.
                    if (isTestMode) {
                        TransmittableThreadLocalHolder.threadLocal2PressureTest.set(true);
                    }
                    // Requests are never blocked; the interceptor only tags them.
                    return true;
                }

                /**
                 * 请求完成后清除压测标志
                 */
                @Override
                public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
                    // Spring calls this after any preHandle that returned true, even when the
                    // handler throws, so a pooled servlet thread does not carry the flag into its
                    // next request.
                    TransmittableThreadLocalHolder.threadLocal2PressureTest.remove();
                }
            };
        }
    }

    /**
     * 把执行器包装成可以自动传递压测标志的执行器
     */
    @Configuration
    @ConditionalOnClass(TransmittableThreadLocal.class)
    public static class TransmittableThreadLocalConfigurer {

        /**
         * 包装执行器，避免父子线程间调用时压测信息丢失
         */
        @Bean
        public BeanPostProcessor perfTestExecutorServiceBeanPostProcessor() {
            return new TransmittableExecutorBeanPostProcessor();
        }
    }

    /**
     * 把数据源包装成压测路由数据源
     */
    @Configuration
    @ConditionalOnClass({AbstractRoutingDataSource.class, TransmittableThreadLocal.class})
    public static class DataSourceConfigurer {
        @Bean
        public BeanPostProcessor perfTestDataSourcePostProcessor() {
            return new BeanPostProcessor() {
                @Override
                public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
                    // A bean already of the wrapper type is passed through, so a routing source is
                    // never nested inside another.
                    if (bean instanceof DataSource && !(bean instanceof PerfTestRoutingDataSource)) {
                        PerfTestRoutingDataSource ts = new PerfTestRoutingDataSource((DataSource) bean);
                        // The wrapper is created here rather than by the container, so its
                        // initialization callback must be invoked by hand before it replaces the
                        // original bean.
                        ts.afterPropertiesSet();
                        return ts;
                    }
                    return bean;
                }
            };
        }
    }
}
