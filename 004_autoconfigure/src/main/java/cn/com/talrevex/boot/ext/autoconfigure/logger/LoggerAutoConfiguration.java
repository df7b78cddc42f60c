/*
 * On the first context refresh, loads /logback/loginsight-logback.xml into logback and attaches
 * the LOGINSIGHT_APPENDER declared on the loginsight_log logger to ROOT, so events from every
 * logger also go through it. When DBCP2 is present, a nested configuration adds a monitor bean and
 * a refresh listener that starts one background thread. Every 10 seconds that thread checks each
 * BasicDataSource bean and both pools of each PerfTestRoutingDataSource bean, and logs an error
 * for any pool that is nearly full. Destroying the monitor bean interrupts the thread and ends its
 * loop.
 */
package cn.com.talrevex.boot.ext.autoconfigure.logger;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.Appender;

import cn.com.talrevex.boot.ext.autoconfigure.perftest.PerfTestRoutingDataSource;

import java.util.Map;

import org.apache.commons.dbcp2.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.io.ClassPathResource;

@Configuration
@ConditionalOnClass(LoggerContext.class)
@ConditionalOnResource(resources = "/logback/loginsight-logback.xml")
public class LoggerAutoConfiguration {
	private static final Logger logger = LoggerFactory.getLogger(LoggerAutoConfiguration.class);

	@Bean
	public ApplicationListener loggerConfiguar() {
		return new ApplicationListener<ContextRefreshedEvent>() {
			private boolean flag = true;

			@Override
			public void onApplicationEvent(ContextRefreshedEvent event) {
				if (flag) {
					try {
						LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
						JoranConfigurator configurator = new JoranConfigurator();
						configurator.setContext(loggerContext);
						configurator.doConfigure(
								new ClassPathResource("/logback/loginsight-logback.xml").getInputStream());

						// The appender must be declared on logger loginsight_log in the XML; the
						// same instance is reused on ROOT rather than a second one being built.
						Appender loginsightAppender = loggerContext.getLogger("loginsight_log")
								.getAppender("LOGINSIGHT_APPENDER");
						loggerContext.getLogger("ROOT").addAppender(loginsightAppender);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
					// Cleared even after an exception, so a failed load is not attempted again on
					// later refreshes.
					flag = false;
				}
			}
		};

	}

	@Configuration
	@ConditionalOnResource(resources = "/logback/loginsight-logback.xml")
	@ConditionalOnClass({ BasicDataSource.class, LoggerContext.class })
	public static class dataSourceMonitorConfigurer {

		@Bean(name = "_dataSourceMonitor")
		public DataSourceMonitor _dataSourceMonitor() {
			return new DataSourceMonitor();
		}

		@Bean
		public ApplicationListener dataSourceMonitor() {
			return new ApplicationListener<ContextRefreshedEvent>() {
				@Override
				public void onApplicationEvent(ContextRefreshedEvent event) {
					ApplicationContext context = event.getApplicationContext();
					// A child context (Ribbon's, say) passes its event up: the monitor scans its own context.
					if (!context.containsLocalBean("_dataSourceMonitor")) {
						return;
					}
					DataSourceMonitor dataSourceMonitor = context.getBean("_dataSourceMonitor",
							DataSourceMonitor.class);
					// Repeated refreshes of the same context are harmless, because
					// startMonitorThread does its work only once per monitor.
					dataSourceMonitor.startMonitorThread(context);
				}
			};
		}

		private static class DataSourceMonitor implements DisposableBean {
			/**
			 * Set before the bean lookups, so a monitor that found no data sources also ignores
			 * every later call.
			 */
			private boolean initted = false;
			private Map<String, BasicDataSource> dataSourceMap;
			private Map<String, PerfTestRoutingDataSource> routingdataSourceMap;
			private Thread dataSourceMonitorThread;

			public synchronized void startMonitorThread(ApplicationContext context) {
				if (!initted) {
					initted = true;
					// The beans are captured once; data sources registered after this refresh are
					// not monitored.
					dataSourceMap = context.getBeansOfType(BasicDataSource.class);
					routingdataSourceMap = context.getBeansOfType(PerfTestRoutingDataSource.class);
					if (!dataSourceMap.isEmpty() || !routingdataSourceMap.isEmpty()) {
						dataSourceMonitorThread = new Thread() {
							public void run() {
								while (true) {
									for (Map.Entry<String, BasicDataSource> entry : dataSourceMap.entrySet()) {
										scanDataSource(entry.getKey(), entry.getValue());
									}
									for (Map.Entry<String, PerfTestRoutingDataSource> entry : routingdataSourceMap
											.entrySet()) {
										// The suffixes tell the two pools of one routing data
										// source apart in the error message.
										scanDataSource(entry.getKey() + "_original",
												entry.getValue().getOriginalDataSource());
										scanDataSource(entry.getKey() + "_shade",
												entry.getValue().getShadeDataSource());
									}
									try {
										// An interrupt from destroy, whether it arrives during the
										// sleep or during a scan, ends the loop.
										Thread.sleep(10000L);
									} catch (InterruptedException e) {
										break;
									}
									if (Thread.currentThread().isInterrupted())
										break;
								}
							}
						};
						dataSourceMonitorThread.start();
					}
				}
			}

			private void scanDataSource(String key, BasicDataSource ds) {
				// Null and closed pools are skipped silently.
				if (ds != null && !ds.isClosed()) {
					int numIdleConnections = ds.getNumIdle();
					int numBusyConnections = ds.getNumActive();
					int numConnections = numBusyConnections + numIdleConnections;
					int max = ds.getMaxTotal();
					// Warns only when busy >= 3, total >= max - 3 and idle <= 3. With max 20, busy
					// 17 and idle 2, the total of 19 >= 17 and busy 17 >= 16, so it logs. With
					// busy 14 and idle 5, busy 14 < 16, so it returns.
					if (numBusyConnections < 3 || numConnections < max - 3
							|| numBusyConnections < numConnections - 3) {
						return;
					}
					logger.error("datasource [" + key + "]'s connectionPool is too full,max:" + max + ",busy:"
							+ numBusyConnections + ",idle:" + numIdleConnections);
				}
			}

			public synchronized void destroy() throws Exception {
				// The thread is null when no data sources were found or no refresh ever reached
				// the monitor.
				if (dataSourceMonitorThread != null)
					dataSourceMonitorThread.interrupt();
			}
		}
	}
}
