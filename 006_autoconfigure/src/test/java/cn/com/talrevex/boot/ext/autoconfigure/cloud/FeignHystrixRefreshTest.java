/*
 * Boots a web application on a free port and calls its own endpoints through a Feign client with a
 * fixed URL. One endpoint throws a RejectedExecutionException carrying FailFastFilter's busy
 * message; the other throws a plain IllegalStateException. Static counters record how often each
 * endpoint is reached. The test expects the busy call to be tried twice and the broken one once.
 * It also expects the refreshScope bean to be a FixedRefreshScope whose refreshAll rebuilds
 * refresh-scoped beans.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import cn.com.talrevex.boot.ext.autoconfigure.web.FailFastFilter;

import java.net.ServerSocket;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.netflix.feign.CustomFeignClientsRegistrar;
import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Hystrix timeout is raised to 20 seconds so a call and its retry are not cut short by the
 * default timeout of one second.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "spring.application.name=refresh-test", "server.port=${retry.test.port}",
        "hystrix.command.default.execution.isolation.thread.timeoutInMilliseconds=20000"})
public class FeignHystrixRefreshTest {

    static {
        // Binding port 0 borrows a free port from the OS, and the socket closes at once. The
        // number goes into a property read by both server.port and the Feign client URL.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("retry.test.port", String.valueOf(socket.getLocalPort()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Static because the controller bean, not the test instance, increments them. Nothing resets
    // them, so each call path is expected to run once per JVM.
    static final AtomicInteger busyCalls = new AtomicInteger();
    static final AtomicInteger brokenCalls = new AtomicInteger();

    @Configuration
    @EnableAutoConfiguration
    @Import(CustomFeignClientsRegistrar.class)
    static class Application {

        /**
         * Each instance is a new Object, so its toString, which carries the identity hash, shows
         * whether the scope built a fresh one.
         */
        @Bean
        @RefreshScope
        public Object refreshedBean() {
            return new Object();
        }

        @FeignClient(name = "retry", url = "http://localhost:${retry.test.port}")
        interface RetryClient {
            @RequestMapping("/busy")
            String busy();

            @RequestMapping("/broken")
            String broken();
        }

        @RestController
        static class Endpoints {
            @RequestMapping("/busy")
            public String busy() {
                busyCalls.incrementAndGet();
                throw new RejectedExecutionException(FailFastFilter.SERVER_IS_BUSY_NOW);
            }

            @RequestMapping("/broken")
            public String broken() {
                brokenCalls.incrementAndGet();
                throw new IllegalStateException("broken");
            }
        }
    }

    @Autowired
    private Application.RetryClient client;
    @Autowired
    private ApplicationContext context;

    @Test
    public void busyServerIsRetriedOnceAndOtherErrorsAreNot() {
        try {
            client.busy();
            fail("busy server answered");
        } catch (RuntimeException expected) {
            // Two hits for one client call: the busy answer is expected to be retried exactly
            // once.
            assertEquals(2, busyCalls.get());
        }
        try {
            client.broken();
            fail("broken server answered");
        } catch (RuntimeException expected) {
            // One hit only: an ordinary server error is expected to fail without a retry.
            assertEquals(1, brokenCalls.get());
        }
    }

    @Test
    public void refreshScopeRebuildsItsBeans() {
        // The bean named refreshScope is expected to be the only RefreshScope, so lookup by type
        // returns the same instance.
        assertSame(context.getBean("refreshScope"), context.getBean(org.springframework.cloud.context.scope.refresh.RefreshScope.class));
        assertEquals(FixedRefreshScope.class, context.getBean("refreshScope").getClass());
        String before = context.getBean("refreshedBean").toString();
        // refreshAll drops the scope's cached instances, so the next lookup builds a new Object
        // whose toString differs.
        context.getBean(FixedRefreshScope.class).refreshAll();
        assertNotEquals(before, context.getBean("refreshedBean").toString());
    }
}
