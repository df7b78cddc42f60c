/*
 * Starts the application with auto-configuration on a random port and checks which requests are
 * marked as pressure-test traffic. A filter copies the flag left on the request thread once the
 * filter chain returns. The controller reports the flag seen on its own thread and inside a task
 * run on a one-thread pool. A query parameter of 1 or a cookie of true must mark both reads, the
 * query value yes must mark neither, and the flag must be gone from the request thread once the
 * request is done.
 */
package cn.com.talrevex.boot.ext.autoconfigure.perftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.talrevex.boot.ext.autoconfigure.perftest.PerfTestAutoConfiguration.TransmittableThreadLocalHolder;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.filter.GenericFilterBean;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class PerfTestWebTest {

    /**
     * The flag each request's thread held once the request was done.
     */
    static volatile Boolean flagAfterRequest = false;

    @Configuration
    @EnableAutoConfiguration
    static class Application {

        @Bean
        public ThreadPoolExecutor taskExecutor() {
            // One core thread, one maximum thread and an unbounded queue, so every task runs on
            // the same worker.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            // the worker exists before any request, so it can't inherit a request's flag
            executor.prestartAllCoreThreads();
            return executor;
        }

        @Bean
        public Filter flagAfterRequestRecorder() {
            return new GenericFilterBean() {
                @Override
                public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                        throws IOException, ServletException {
                    chain.doFilter(request, response);
                    // Read after chain.doFilter returns, so it sees what the request left on this
                    // thread.
                    flagAfterRequest = TransmittableThreadLocalHolder.threadLocal2PressureTest.get();
                }
            };
        }

        @RestController
        static class FlagController {
            @Autowired
            private ExecutorService taskExecutor;

            @RequestMapping("/flag")
            public String flag() throws Exception {
                // The first value is read on the request thread and the second on the pool's
                // worker; get() waits for the task to finish.
                return TransmittableThreadLocalHolder.threadLocal2PressureTest.get() + ","
                        + taskExecutor.submit(TransmittableThreadLocalHolder.threadLocal2PressureTest::get).get();
            }
        }
    }

    @Autowired
    private TestRestTemplate rest;

    @Test
    public void pressureTestRequestsAreFlaggedForTheirHandlerAndTasks() {
        assertEquals("true,true", rest.getForObject("/flag?_talrevexPerf=1", String.class));
        // This can pass only if the filter ran and found the flag cleared, since the field starts
        // as false.
        assertNull(flagAfterRequest);

        HttpHeaders headers = new HttpHeaders();
        headers.add("Cookie", "_talrevexPerf=true");
        assertEquals("true,true", rest.exchange("/flag", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());

        // The test expects a value of yes to leave both reads unset.
        assertEquals("null,null", rest.getForObject("/flag?_talrevexPerf=yes", String.class));
    }
}
