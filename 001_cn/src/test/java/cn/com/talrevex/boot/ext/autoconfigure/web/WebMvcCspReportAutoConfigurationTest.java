/*
 * Starts the auto-configured application on a random port and checks two pieces. The /csp/report
 * endpoint logs a POSTed body unchanged to the talrevexCspReportLog logger, while a GET logs
 * nothing. FailFastFilter passes requests down the chain, except on threads named in the fail-fast
 * form, where it throws RejectedExecutionException.
 */
package cn.com.talrevex.boot.ext.autoconfigure.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class WebMvcCspReportAutoConfigurationTest {

    @Configuration
    @EnableAutoConfiguration
    static class Application {
    }

    @Autowired
    private TestRestTemplate rest;

    @Test
    public void postedReportIsLogged() {
        // ListAppender keeps events in memory, and it must be started before it records any.
        ListAppender<ILoggingEvent> reports = new ListAppender<>();
        reports.start();
        ((Logger) LoggerFactory.getLogger("talrevexCspReportLog")).addAppender(reports);

        rest.postForEntity("/csp/report", "{\"csp-report\":{\"blocked-uri\":\"x\"}}", String.class);
        rest.getForEntity("/csp/report", String.class);

        // The GET added no entry, so only the POSTed report is present.
        assertEquals(1, reports.list.size());
        assertEquals("{\"csp-report\":{\"blocked-uri\":\"x\"}}", reports.list.get(0).getFormattedMessage());
    }

    @Test
    public void failFastThreadsAreRejected() throws Exception {
        FailFastFilter filter = new FailFastFilter();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), chain);
        // MockFilterChain records the request it is called with, so a non-null request means the
        // chain ran.
        assertTrue(chain.getRequest() != null);

        // The filter decides from the current thread name, so the test gives its own thread a
        // fail-fast name and resets it in finally.
        Thread.currentThread().setName("HttpFailFastThread-1");
        try {
            filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), new MockFilterChain());
            // Not caught below, since only RejectedExecutionException is, so it fails the test if
            // the request passes.
            throw new AssertionError("passed");
        } catch (RejectedExecutionException e) {
            assertEquals(FailFastFilter.SERVER_IS_BUSY_NOW, e.getMessage());
        } finally {
            Thread.currentThread().setName("main");
        }
    }
}
