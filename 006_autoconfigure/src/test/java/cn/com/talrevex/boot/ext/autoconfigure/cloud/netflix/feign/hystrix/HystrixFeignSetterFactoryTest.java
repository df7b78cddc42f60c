/*
 * Builds Hystrix setters for the sample Feign interfaces through HystrixFeignSetterFactory, with
 * no Spring or network, and checks which settings win. Settings come from the package, the
 * interface and the method. The method's timeout of 3000 is expected to beat the interface's 2000
 * and the package's 1000, while the package still supplies the circuit breaker volume. Pool
 * settings without a pool key, or a package that is too short, are expected to fail with
 * IllegalStateException.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix.sample.OrderApi;
import cn.hystrixtest.ShortPackageApi;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixThreadPoolProperties;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesFactory;

import feign.Target;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class HystrixFeignSetterFactoryTest {

    private static HystrixCommand.Setter setter(Class<?> type) throws Exception {
        // The factory is an inner class, so it needs an enclosing HystrixFeignConfiguration.
        // Target name and URL are fixed; only the interface varies.
        return new HystrixFeignConfiguration().new HystrixFeignSetterFactory()
                .create(new Target.HardCodedTarget<>(type, "order-service", "http://order-service"),
                        type.getMethod("find", Long.class));
    }

    @Test
    public void keysAndPropertiesComeFromMethodClassAndPackage() throws Exception {
        HystrixCommand.Setter setter = setter(OrderApi.class);
        HystrixCommand<String> command = new HystrixCommand<String>(setter) {
            @Override
            protected String run() {
                return null;
            }
        };
        assertEquals("orders", command.getCommandGroup().name());
        assertEquals("findOrder", command.getCommandKey().name());
        assertEquals("orders-pool", command.getThreadPoolKey().name());
        assertEquals(3000, command.getProperties().executionTimeoutInMilliseconds().get().intValue());
        assertEquals(5, command.getProperties().circuitBreakerRequestVolumeThreshold().get().intValue());
        // The setter does not expose its pool defaults, so they are read from its private field by
        // reflection and resolved for the command's pool key.
        HystrixThreadPoolProperties pool = HystrixPropertiesFactory.getThreadPoolProperties(command.getThreadPoolKey(),
                (HystrixThreadPoolProperties.Setter) ReflectionTestUtils.getField(setter, "threadPoolPropertiesDefaults"));
        assertEquals(4, pool.coreSize().get().intValue());
    }

    @Test
    public void misplacedPropertiesFail() throws Exception {
        assertFails(OrderApi.DefaultPoolApi.class, "maxQueueSize");
        // ShortPackageApi sits in cn.hystrixtest, only two package levels deep, which the factory
        // is expected to reject.
        assertFails(ShortPackageApi.class, "at least 3 levels");
    }

    private static void assertFails(Class<?> type, String message) throws Exception {
        try {
            setter(type);
            fail(type + " was accepted");
        } catch (IllegalStateException e) {
            assertThat(e.getMessage(), containsString(message));
        }
    }
}
