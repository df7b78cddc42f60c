/*
 * Starts a web application on a random port with full auto-configuration and checks three logging
 * features against real output. It checks the access line written per request, the data source
 * monitor that reports pools near their connection limit, and the loginsight file written when a
 * timer flushes. ListAppenders are attached to named loggers to capture events. LOG_PATH is set
 * before Spring starts, so the files land in a fresh directory.
 */
package cn.com.talrevex.boot.ext.autoconfigure.logger;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;

import cn.com.talrevex.boot.ext.autoconfigure.logger.logback.ExceptionTypeConverter;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.netflix.feign.CustomFeignClientsRegistrar;
import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spring.application.name=logging")
public class LoggingAutoConfigurationsTest {

    /**
     * nanoTime makes the directory unique per run, so a file left by an earlier run cannot satisfy
     * the loginsight check.
     */
    private static final File LOG_DIR = new File("target/test-logs-" + System.nanoTime());

    static {
        // Set in a static block so the property exists before the Spring context and its logging
        // configuration start.
        System.setProperty("LOG_PATH", LOG_DIR.getPath());
    }

    /**
     * Static and shared because the fullPool bean attaches it while the context is being built,
     * before any test instance exists.
     */
    static final ListAppender<ILoggingEvent> MONITOR_LOG = new ListAppender<>();

    @Configuration
    @EnableAutoConfiguration
    // Ribbon refreshes this client's child context before the application's refresh event reaches the monitor
    @Import(CustomFeignClientsRegistrar.class)
    static class Application {

        @FeignClient("greeting")
        interface GreetingClient {
            @RequestMapping("/hello")
            String hello();
        }

        /**
         * Opens busy connections and never returns them. A pool with maxTotal 4 and busy 4
         * therefore has no free capacity, while 8 and 1 is nearly idle.
         */
        private static BasicDataSource pool(String name, int maxTotal, int busy) throws SQLException {
            BasicDataSource pool = new BasicDataSource();
            pool.setUrl("jdbc:h2:mem:" + name);
            pool.setMaxTotal(maxTotal);
            for (int i = 0; i < busy; i++) {
                pool.getConnection();
            }
            return pool;
        }

        @Bean
        public BasicDataSource fullPool() throws SQLException {
            // the monitor's first scan runs as the context starts
            MONITOR_LOG.start();
            ((Logger) LoggerFactory.getLogger(LoggerAutoConfiguration.class)).addAppender(MONITOR_LOG);
            return pool("full", 4, 4);
        }

        /**
         * Primary, so auto-configuration that needs a single DataSource picks this pool. With one
         * of eight connections in use, the monitor is expected to leave it out.
         */
        @Bean
        @Primary
        public BasicDataSource quietPool() throws SQLException {
            return pool("quiet", 8, 1);
        }

        @RestController
        static class HelloController {
            @RequestMapping("/hello")
            public String hello() {
                return "hello";
            }

            /**
             * Throws so the access log filter sees an exception and records status 500.
             */
            @RequestMapping("/boom")
            public String boom() {
                throw new IllegalStateException("boom");
            }
        }
    }

    @Autowired
    private TestRestTemplate rest;

    @Test
    public void requestsAreWrittenToTheAccessLog() {
        ListAppender<ILoggingEvent> accessLog = new ListAppender<>();
        accessLog.start();
        ((Logger) LoggerFactory.getLogger("talrevexAccessLog")).addAppender(accessLog);

        rest.getForObject("/hello?x=1", String.class);
        rest.getForObject("/boom", String.class);

        // Two requests give two lines in order. The /boom call reaches the filter as a thrown
        // exception and is logged as 500.
        assertEquals(2, accessLog.list.size());
        assertThat(accessLog.list.get(0).getFormattedMessage(), containsString("GET /hello?x=1 200 "));
        assertThat(accessLog.list.get(1).getFormattedMessage(), containsString("GET /boom 500 "));
    }

    @Test
    public void dataSourceMonitorReportsNearlyFullPoolsOnly() throws Exception {
        // Polls every 100 ms, for up to 5 seconds, until the first monitor report arrives. It then
        // waits 200 ms more so a report still being written lands before the check.
        for (long deadline = System.currentTimeMillis() + 5000; MONITOR_LOG.list.isEmpty()
                && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
        }
        Thread.sleep(200);
        // the monitor scans every 10 seconds: each scan reports the full pool alone
        assertFalse(MONITOR_LOG.list.isEmpty());
        for (ILoggingEvent event : MONITOR_LOG.list) {
            assertThat(event.getFormattedMessage(), containsString("datasource [fullPool]'s connectionPool is too full"));
        }
    }

    @Test
    public void logInsightGetsEveryLineOnceItsTimerFlushes() throws Exception {
        // An error with an exception, so the loginsight line should carry the message, the
        // exception type and the stack trace.
        LoggerFactory.getLogger("orders").error("order failed", new IllegalStateException("no stock"));

        File file = new File(LOG_DIR, "loginsight.log");
        String log = "";
        // Polls the file every 200 ms for up to 15 seconds, because the line reaches disk only
        // when the encoder's timer flushes.
        for (long deadline = System.currentTimeMillis() + 15000; !log.contains("order failed")
                && System.currentTimeMillis() < deadline; Thread.sleep(200)) {
            log = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        }
        // Newline and tab appear as the two-character escapes \n and \t, which keeps each event on
        // a single line of the file.
        assertThat(log, containsString("order failed java.lang.IllegalStateException java.lang.IllegalStateException: no stock\\n\\tat "));

        // An event with no throwable: the exception type converter is expected to print an empty
        // string for it.
        LoggingEvent plain = new LoggingEvent("x", (Logger) LoggerFactory.getLogger("orders"), Level.INFO, "fine", null, null);
        assertEquals("", new ExceptionTypeConverter().convert(plain));
    }
}
