/*
 * Registers an access-log servlet filter on every path in web applications, and on the first
 * context refresh loads an extra logback configuration from the classpath into the running logger
 * context. The whole configuration applies only when logback classic is on the classpath and
 * /logback/access-logback.xml exists. The listener's flag means only the first refresh event loads
 * the file, even when later refreshes, such as a child context's, reach it.
 */
package cn.com.talrevex.boot.ext.autoconfigure.accesslog;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.embedded.FilterRegistrationBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.io.ClassPathResource;

@Configuration
@ConditionalOnClass(LoggerContext.class)
@ConditionalOnResource(resources = "/logback/access-logback.xml")
public class AccessLogAutoConfiguration {
    /**
     * Used only to report a failure to load the access-log XML.
     */
    private static Logger LOG = LoggerFactory.getLogger(AccessLogAutoConfiguration.class);

    @Configuration
    @ConditionalOnWebApplication
    public static class AccessLogHttpFilterConfiguration {
        @Bean
        public FilterRegistrationBean acesslogHttpFilterConfigurer() {
            AccessLogFilter filter = new AccessLogFilter();
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(filter);
            List<String> urlPatterns = new ArrayList<String>();
            urlPatterns.add("/*");//拦截路径,可传多个.
            registrationBean.setUrlPatterns(urlPatterns);//配置拦截路径
            // Only direct client requests pass through the filter; forward, include and error
            // dispatches of the same request do not.
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));//设置转发类型
            registrationBean.setOrder(100);//数字越小越优先
            return registrationBean;
        }
    }

    @Bean
    public ApplicationListener accesslogLogbackConfig() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            // Starts true and is cleared after the first event, whether loading succeeded or not,
            // so a failed load is never retried.
            private boolean flag = true;

            @Override
            public void onApplicationEvent(ContextRefreshedEvent event) {
                if (flag) {
                    try {
                        // The cast holds only when SLF4J is bound to logback; otherwise the
                        // ClassCastException is caught and logged below.
                        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                        JoranConfigurator configurator = new JoranConfigurator();
                        configurator.setContext(loggerContext);
                        // No reset is done first, so the loaded XML is layered on top of the
                        // configuration already in place.
                        configurator.doConfigure(new ClassPathResource("/logback/access-logback.xml").getInputStream());
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    }
                    flag = false;
                }
            }
        };
    }

}
