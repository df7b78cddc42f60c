/*
 * Collects Content-Security-Policy violation reports posted to /csp/report and writes their bodies
 * to a dedicated logger. It is enabled for web applications unless talrevex.server.internal-mode
 * is set to something other than false. One nested configuration registers CspReportFilter for
 * that path. Another loads /logback/csp-report-logback.xml into the running logback context the
 * first time the application context refreshes.
 */
package cn.com.talrevex.boot.ext.autoconfigure.web;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.WebMvcAutoConfiguration;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * 自动配置csp report相关操作
 *
 */
@Configuration
@AutoConfigureAfter(value = { WebMvcAutoConfiguration.class })
@ConditionalOnClass({ Servlet.class, DispatcherServlet.class, WebMvcConfigurerAdapter.class })
@ConditionalOnWebApplication
@ConditionalOnProperty(value = "talrevex.server.internal-mode", havingValue = "false", matchIfMissing = true)
public class WebMvcCspReportAutoConfiguration {
  private static final Logger logger = LoggerFactory.getLogger(WebMvcCspReportAutoConfiguration.class);
  @Configuration
  @ConditionalOnClass({ Servlet.class, DispatcherServlet.class, WebMvcConfigurerAdapter.class })
  @ConditionalOnProperty(value = "talrevex.server.internal-mode", havingValue = "false", matchIfMissing = true)
  @ConditionalOnWebApplication
  public static class CspReportFilterConfiguration {
    @Bean
    public FilterRegistrationBean cspReportFilterConfigurer() {
      CspReportFilter filter = new CspReportFilter();
      FilterRegistrationBean registrationBean = new FilterRegistrationBean();
      registrationBean.setFilter(filter);
      List<String> urlPatterns = new ArrayList<>();
      urlPatterns.add("/csp/report");
      registrationBean.setUrlPatterns(urlPatterns);
      // Only the initial REQUEST dispatch is filtered, so forwards or includes to /csp/report are
      // not logged.
      registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
      // Integer.MIN_VALUE gives this filter the highest precedence, ahead of the other registered
      // filters.
      registrationBean.setOrder(Integer.MIN_VALUE);
      return registrationBean;
    }
  }

  @Configuration
  @ConditionalOnProperty(value = "talrevex.server.internal-mode", havingValue = "false", matchIfMissing = true)
  public static class CspReportLogbackConfigApplicationListener implements ApplicationListener<ContextRefreshedEvent> {
    /**
     * Guards against repeated ContextRefreshedEvents, which a context can publish more than once,
     * so the extra logback configuration is applied a single time.
     */
    private boolean flag = true;
    @Override
    public void onApplicationEvent(final ContextRefreshedEvent event) {
      if(flag) {
        try {
          // The cast assumes SLF4J is bound to logback; otherwise a ClassCastException is logged
          // below and nothing is configured.
          LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
          JoranConfigurator configurator = new JoranConfigurator();
          configurator.setContext(loggerContext);
          // doConfigure is applied on top of the current logger context without resetting it, so
          // the application's existing logback setup stays in place alongside the loaded file.
          configurator.doConfigure(new ClassPathResource("/logback/csp-report-logback.xml").getInputStream());
        }catch(Exception e){
          logger.error(e.getMessage(), e);
        }
        // The flag is cleared even when loading failed, so a missing or broken file is reported
        // once and not retried.
        flag = false;
      }
    }
  }


  public static class CspReportFilter implements Filter {

    private static final Logger cspReportLogger = LoggerFactory.getLogger("talrevexCspReportLog");

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
      HttpServletRequest request = (HttpServletRequest) servletRequest;
      HttpServletResponse response = (HttpServletResponse) servletResponse;
      // Neither branch calls filterChain.doFilter, so the request ends at this filter and no
      // servlet handles it.
      String uri = request.getRequestURI();
      // Only a POST to exactly /csp/report is logged; other methods on the path get an empty
      // response.
      if(uri.equals("/csp/report") && request.getMethod().equalsIgnoreCase("POST")) {
        // The body is read whole using the platform default charset and logged as-is at WARN
        // level, without parsing the JSON.
        String json = IOUtils.toString(request.getInputStream());
        cspReportLogger.warn(json);
      }
    }

    @Override
    public void destroy() {

    }
  }
}
