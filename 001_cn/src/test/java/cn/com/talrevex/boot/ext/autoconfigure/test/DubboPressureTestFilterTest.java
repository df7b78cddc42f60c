/*
 * Exports a FlagService over Dubbo on a free local port with no registry, and calls it through a
 * reference bound to a direct URL. It checks that the pressure-test flag set on the calling thread
 * arrives in the provider's TransmittableThreadLocal. It also checks that clearing the flag on the
 * caller clears it for the next call. The provider answers with the flag and its own thread name
 * joined by "@".
 */
package cn.com.talrevex.boot.ext.autoconfigure.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import cn.com.talrevex.boot.ext.autoconfigure.perftest.PerfTestAutoConfiguration.TransmittableThreadLocalHolder;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import java.net.ServerSocket;

import org.junit.Test;

public class DubboPressureTestFilterTest {

    public interface FlagService {
        String flagAndThread();
    }

    @Test
    public void flagCrossesToTheProvider() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ServiceConfig<FlagService> service = new ServiceConfig<>();
        service.setApplication(new ApplicationConfig("filter-test"));
        // With no registry, the reference below reaches the provider through its direct URL.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(new ProtocolConfig("dubbo", port));
        service.setInterface(FlagService.class);
        // An unset flag reads as null and concatenates to "null", which the last assertion
        // expects.
        service.setRef(() -> TransmittableThreadLocalHolder.threadLocal2PressureTest.get() + "@" + Thread.currentThread().getName());
        service.export();

        ReferenceConfig<FlagService> reference = new ReferenceConfig<>();
        reference.setApplication(new ApplicationConfig("filter-test"));
        reference.setInterface(FlagService.class);
        reference.setUrl("dubbo://127.0.0.1:" + port);
        FlagService client = reference.get();
        try {
            TransmittableThreadLocalHolder.threadLocal2PressureTest.set(true);
            String[] flagged = client.flagAndThread().split("@");
            assertEquals("true", flagged[0]);
            // The provider ran on another thread, so the value travelled with the call rather than
            // through a shared thread.
            assertNotEquals(Thread.currentThread().getName(), flagged[1]);

            TransmittableThreadLocalHolder.threadLocal2PressureTest.remove();
            // The provider sees no flag, so the earlier call's value did not remain on the
            // provider thread.
            assertEquals("null", client.flagAndThread().split("@")[0]);
        } finally {
            // The client is destroyed before the service is unexported.
            reference.destroy();
            service.unexport();
        }
    }
}
