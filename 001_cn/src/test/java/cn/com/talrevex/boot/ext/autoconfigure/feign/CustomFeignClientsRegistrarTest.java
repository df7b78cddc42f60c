/*
 * Boots GoodClientsApplication on a fixed free port and calls its Feign clients back against its
 * own EchoController, so each request crosses HTTP into the same process. The methods run in name
 * order, a_ to d_, because later ones read state left by earlier ones. That state is the thread
 * list filled by the request interceptor and the Hystrix pools made at start. The last test starts
 * three separate applications with malformed clients and expects each startup to fail with a given
 * message.
 */
package cn.com.talrevex.boot.ext.autoconfigure.feign;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.ribbon.RibbonCustomAutoConfiguration.CustomZoneAvoidanceRule;
import cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.ribbon.RibbonPing;
import cn.com.talrevex.boot.ext.autoconfigure.feign.badfallback.BadFallbackApplication;
import cn.com.talrevex.boot.ext.autoconfigure.feign.badtype.BadTypeApplication;
import cn.com.talrevex.boot.ext.autoconfigure.feign.good.GoodClientsApplication;
import cn.com.talrevex.boot.ext.autoconfigure.feign.good.inherited.api.InheritedNameClient;
import cn.com.talrevex.boot.ext.autoconfigure.feign.good.named.PackageNamedClient;
import cn.feigntest.ShortPackageApplication;

import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolMetrics;
import com.netflix.loadbalancer.BaseLoadBalancer;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.netflix.feign.CustomFeignClientsRegistrar;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * listOfServers points the echo client back at this application's own port. The 20000 ms Hystrix
 * timeout keeps a slow first call from ending in the fallback.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = GoodClientsApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "spring.application.name=registrar-test", "server.port=${registrar.test.port}",
        "echo.ribbon.listOfServers=localhost:${registrar.test.port}",
        "hystrix.command.default.execution.isolation.thread.timeoutInMilliseconds=20000"})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CustomFeignClientsRegistrarTest {

    static {
        // The port is found in a static block so the system property exists before Spring resolves
        // ${registrar.test.port}. The socket is closed at once so the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("registrar.test.port", String.valueOf(socket.getLocalPort()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    private ApplicationContext context;
    @Autowired
    private SpringClientFactory springClientFactory;
    @Autowired
    private GoodClientsApplication.EchoClient echoClient;
    @Autowired
    private PackageNamedClient packageNamedClient;
    @Autowired
    private InheritedNameClient inheritedNameClient;

    @Test
    public void a_ribbonClientAndHystrixAreReadyAtStart() {
        // the warm-up command of the one enabled client name made its Hystrix thread pool
        assertNotNull(HystrixThreadPoolMetrics.getInstance(HystrixThreadPoolKey.Factory.asKey("echo")));
        // contexts is a private field of SpringClientFactory. An echo key there shows the Ribbon
        // child context was created at startup, before any call.
        assertTrue(((Map<?, ?>) ReflectionTestUtils.getField(springClientFactory, "contexts")).containsKey("echo"));
        BaseLoadBalancer loadBalancer = (BaseLoadBalancer) springClientFactory.getLoadBalancer("echo");
        assertTrue(loadBalancer.getRule() instanceof CustomZoneAvoidanceRule);
        assertTrue(loadBalancer.getPing() instanceof RibbonPing);
        // The strategy class is checked only by its simple name, read from a private field of the
        // load balancer.
        assertEquals("ConcurrentPingStrategy", ReflectionTestUtils.getField(loadBalancer, "pingStrategy").getClass().getSimpleName());
    }

    @Test
    public void b_clientsAreRegisteredAndCallable() {
        assertEquals("echo:hi", echoClient.echo("hi"));
        // The first recorded request thread belongs to the echo Hystrix pool, so the call ran
        // inside a Hystrix command.
        assertThat(GoodClientsApplication.REQUEST_THREADS.get(0), startsWith("hystrix-echo"));
        assertTrue(context.containsBean("echoFallback"));
        // SelfClient carries the application's own name, so it gets no bean and is not among the
        // enabled names.
        assertFalse(context.containsBean(GoodClientsApplication.SelfClient.class.getName()));
        assertTrue(CustomFeignClientsRegistrar.getEnabledFeignClientNames().contains("echo"));
        assertFalse(CustomFeignClientsRegistrar.getEnabledFeignClientNames().contains("registrar-test"));
    }

    @Test
    public void c_clientNamedByItsPackageRunsWithoutHystrix() {
        assertEquals("echo:x", packageNamedClient.echo("x"));
        // The last recorded request ran on the test thread itself, because HystrixDisabled makes
        // the client call directly.
        assertEquals(Thread.currentThread().getName(),
                GoodClientsApplication.REQUEST_THREADS.get(GoodClientsApplication.REQUEST_THREADS.size() - 1));
        // named by the parent package, which no loaded class belongs to
        assertEquals("echo:y", inheritedNameClient.echo("y"));
    }

    @Test
    public void d_badClientsFailStartup() {
        // Each application starts in its own non-web context under a different application name,
        // away from the running test context.
        assertStartupFails(BadTypeApplication.class, "can not be deserialized by json");
        assertStartupFails(BadFallbackApplication.class, "Incompatible fallback");
        assertStartupFails(ShortPackageApplication.class, "at least 3 levels");
    }

    // Only IllegalStateException is caught. The AssertionError from fail, and any other exception
    // type, still fails the test.
    private void assertStartupFails(Class<?> application, String message) {
        try {
            // close() is reached only if startup succeeds, which keeps a wrongly started context
            // from lingering.
            new SpringApplicationBuilder(application).web(false).properties("spring.application.name=other").run().close();
            fail(application + " started");
        } catch (IllegalStateException e) {
            assertThat(e.getMessage(), containsString(message));
        }
    }
}
