/*
 * Spring configuration that applies only when TransmittableThreadLocal is on the classpath. A web
 * interceptor marks a request as a pressure test from its "_test" parameter and stores that flag
 * in a shared thread-local. The configuration also registers an executor post-processor from the
 * ttl package. Finally, it replaces each ordinary DataSource bean with a PerfTestRoutingDataSource
 * wrapping it.
 */
package cn.com.talrevex.boot.ext.autoconfigure.test;

import cn.com.talrevex.boot.ext.autoconfigure.perftest.PerfTestRoutingDataSource;
import cn.com.talrevex.boot.ext.autoconfigure.core.ttl.TransmittableExecutorBeanPostProcessor;

import com.alibaba.ttl.TransmittableThreadLocal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Configuration
@ConditionalOnClass({TransmittableThreadLocal.class})
public class PressureTestAutoConfiguration {

    public static class TransmittableThreadLocalHolder {
        /**
         * TransmittableThreadLocal lets the flag follow work handed to executors wrapped for it,
         * not just the current thread. Unset means "not a test".
         */
        protected static final TransmittableThreadLocal<Boolean> threadLocal2PressureTest = new TransmittableThreadLocal<>();
    }

    @Configuration
    public static class WebConfiguration extends WebMvcConfigurerAdapter {

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // Matches every request path, so every MVC request passes through the flag reset and
            // check.
            registry.addInterceptor(pressureTestInterceptor())
                    .addPathPatterns("/**");
        }

        private HandlerInterceptor pressureTestInterceptor() {
            return new HandlerInterceptorAdapter() {
                @Override
                public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object o) throws Exception {
                    //先清一下
                    TransmittableThreadLocalHolder.threadLocal2PressureTest.remove();

                    // Only "1" or "true" turn the flag on. For example, "?_test=yes" or an absent
                    // parameter leaves it unset.
                    String test = request.getParameter("_test");
                    if (test != null && ("1".equals(test) || "true".equals(test))) {
                        TransmittableThreadLocalHolder.threadLocal2PressureTest.set(true);
                    }
                    // Never blocks the request; it only sets the mode.
                    return true;
                }

                @Override
                public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
                    // Spring skips postHandle when the handler throws. The remove at the start of
                    // preHandle clears any flag left that way on a reused thread.
                    TransmittableThreadLocalHolder.threadLocal2PressureTest.remove();
                }
            };
        }

    }

    @Configuration
    @ConditionalOnClass({TransmittableThreadLocal.class})
    public static class TransmittableThreadLocalConfigurer {

        @Bean
        public BeanPostProcessor executorServiceBeanPostProcessor() {
            // Registered as a bean post-processor, so it sees other beans as the context creates
            // them.
            return new TransmittableExecutorBeanPostProcessor();
        }

    }

    // Needs both the routing base class and TransmittableThreadLocal present before it defines
    // anything.
    @Configuration
    @ConditionalOnClass({AbstractRoutingDataSource.class, TransmittableThreadLocal.class})
    public static class DataSourceConfigurer {

        @Bean
        public BeanPostProcessor dataSourcePostProcessor() {
            return new BeanPostProcessor() {

                @Override
                public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
                    // Beans pass through unchanged before initialization; wrapping is done only
                    // after.
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
                    // Skipping existing PerfTestRoutingDataSource instances prevents wrapping one
                    // inside another. Every other DataSource is replaced, so injection points
                    // receive the wrapper instead of the raw pool.
                    if (bean instanceof DataSource && !(bean instanceof PerfTestRoutingDataSource)) {
                        bean = new PerfTestRoutingDataSource((DataSource)bean);
                    }
                    return bean;
                }
            };
        }
    }

}
