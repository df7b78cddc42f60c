/*
 * Exercises CustomZoneAvoidanceRule and RibbonPing on Eureka instances built in memory. picks
 * feeds a fixed server list to a BaseLoadBalancer, asks the rule to choose many times and counts
 * the picks per port. The tests compare those counts with weights taken from instance metadata and
 * start-up time. The ping test runs a local HTTP server whose answer code is changed between
 * calls, and counts how often the monitor endpoint is hit.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.ribbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.ribbon.RibbonCustomAutoConfiguration.CustomZoneAvoidanceRule;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RibbonCustomAutoConfigurationTest {

    /**
     * Metadata comes as alternating keys and values; an odd count makes metadata[i + 1] throw
     * ArrayIndexOutOfBoundsException. Every instance shares host and app name, so the port is what
     * tells the servers apart in picks.
     */
    private static DiscoveryEnabledServer server(int port, InstanceInfo.InstanceStatus status, String... metadata) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < metadata.length; i += 2) {
            map.put(metadata[i], metadata[i + 1]);
        }
        InstanceInfo info = InstanceInfo.Builder.newBuilder().setAppName("demo").setHostName("127.0.0.1")
                .setPort(port).setStatus(status).setMetadata(map).build();
        return new DiscoveryEnabledServer(info, false);
    }

    /**
     * Returns the number of times each port was chosen in the given number of calls; a port never
     * chosen has no entry, so get returns null for it.
     */
    private static Map<Integer, Integer> picks(List<Server> servers, int times) {
        BaseLoadBalancer loadBalancer = new BaseLoadBalancer();
        loadBalancer.addServers(servers);
        CustomZoneAvoidanceRule rule = new CustomZoneAvoidanceRule();
        rule.setLoadBalancer(loadBalancer);
        Map<Integer, Integer> picks = new HashMap<>();
        for (int i = 0; i < times; i++) {
            picks.merge(rule.choose(null).getPort(), 1, Integer::sum);
        }
        return picks;
    }

    @Test
    public void ruleWeighsServersByMetadataAndWarmUp() {
        Map<Integer, Integer> weighted = picks(Arrays.asList(server(1, InstanceInfo.InstanceStatus.UP, "weight", "300"),
                server(2, InstanceInfo.InstanceStatus.UP, "weight", "100")), 400);
        // The exact counts of 300 and 100 out of 400 show that the choice is proportional and
        // deterministic rather than random: weights 300 and 100 give shares of 3/4 and 1/4.
        assertEquals(Integer.valueOf(300), weighted.get(1));
        assertEquals(Integer.valueOf(100), weighted.get(2));

        // Server 2 started 60000 ms ago and server 1 has no start-up time. The expected split of
        // 100 to 20 over 120 picks means that, one minute after start, the warming server counts
        // for a fifth of a fully weighted one.
        String aMinuteAgo = String.valueOf(System.currentTimeMillis() - 60000);
        Map<Integer, Integer> warmingUp = picks(Arrays.asList(server(1, InstanceInfo.InstanceStatus.UP),
                server(2, InstanceInfo.InstanceStatus.UP, "serverStartUpTime", aMinuteAgo)), 120);
        assertEquals(Integer.valueOf(100), warmingUp.get(1));
        assertEquals(Integer.valueOf(20), warmingUp.get(2));

        // With no metadata the two weights are equal, so 10 picks split 5 and 5.
        Map<Integer, Integer> equal = picks(Arrays.asList(server(1, InstanceInfo.InstanceStatus.UP),
                server(2, InstanceInfo.InstanceStatus.UP)), 10);
        assertEquals(Integer.valueOf(5), equal.get(1));
        assertEquals(Integer.valueOf(5), equal.get(2));
    }

    @Test
    public void ruleFallsBackToZoneAvoidanceWithoutReachableServers() {
        BaseLoadBalancer loadBalancer = new BaseLoadBalancer();
        Server down = server(1, InstanceInfo.InstanceStatus.UP);
        loadBalancer.addServers(Arrays.asList(down));
        // Marking the only server down leaves nothing reachable for the weighted choice. The rule
        // is still expected to return that server instead of null.
        loadBalancer.markServerDown(down);
        CustomZoneAvoidanceRule rule = new CustomZoneAvoidanceRule();
        rule.setLoadBalancer(loadBalancer);
        assertEquals(down, rule.choose(null));
    }

    @Test
    public void pingChecksMonitorEndpointOfUpServers() throws Exception {
        // The handler reads status on each request, so the answer code can change between pings;
        // calls counts the requests that actually arrive.
        AtomicInteger status = new AtomicInteger();
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/monitor/check", exchange -> {
            calls.incrementAndGet();
            // A length of -1 sends headers only, with no body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        http.start();
        try {
            int port = http.getAddress().getPort();
            RibbonPing ping = new RibbonPing();
            status.set(200);
            assertTrue(ping.isAlive(server(port, InstanceInfo.InstanceStatus.UP)));
            status.set(503);
            assertFalse(ping.isAlive(server(port, InstanceInfo.InstanceStatus.UP)));
            // A 404 still counts as alive while a 503 does not, so only some error codes mark a
            // server down.
            status.set(404);
            assertTrue(ping.isAlive(server(port, InstanceInfo.InstanceStatus.UP)));
            assertEquals(3, calls.get());
            // An instance whose Eureka status is not UP is judged dead without any request, as the
            // call count staying at 3 shows.
            assertFalse(ping.isAlive(server(port, InstanceInfo.InstanceStatus.OUT_OF_SERVICE)));
            assertEquals(3, calls.get());
        } finally {
            http.stop(0);
        }
        // Binding and then closing a socket yields a port with nothing listening. The refused
        // connection must make the ping return false rather than throw.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertFalse(new RibbonPing().isAlive(server(closedPort, InstanceInfo.InstanceStatus.UP)));
    }
}
