/*
 * Serves a fixed two-instance Eureka application document from a local HTTP server on a free port.
 * It checks that EurekaHttpUtils keeps only the UP instance, both as host:port strings and as a
 * map from IP to metadata. A second test puts a failing server first in a comma-separated list to
 * show that the next one is used. It also checks that a failing server alone yields empty results
 * rather than an exception.
 */
package cn.com.talrevex.boot.netflix.eureka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EurekaHttpUtilsTest {

    /**
     * Only the first instance is UP; its port sits under the $ key.
     */
    private static final String APPS = "{\"application\":{\"name\":\"DEMO\",\"instance\":["
            + "{\"ipAddr\":\"10.0.0.1\",\"status\":\"UP\",\"port\":{\"$\":8080},\"metadata\":{\"weight\":\"50\"}},"
            + "{\"ipAddr\":\"10.0.0.2\",\"status\":\"DOWN\",\"port\":{\"$\":8081},\"metadata\":{}}]}}";

    private HttpServer server;
    private String url;

    @Before
    public void startEureka() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/eureka/apps/demo", exchange -> {
            byte[] body = APPS.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/eureka/";
    }

    @After
    public void stopEureka() {
        server.stop(0);
    }

    @Test
    public void onlyUpInstancesAreListed() {
        assertEquals(Arrays.asList("10.0.0.1:8080"), EurekaHttpUtils.getUpIpPorts(url, "demo"));
        assertEquals(Collections.singleton("10.0.0.1"), EurekaHttpUtils.getUpIpMetadataMap(url, "demo").keySet());
        assertEquals("50", EurekaHttpUtils.getUpIpMetadataMap(url, "demo").get("10.0.0.1").getString("weight"));
    }

    @Test
    public void nextServerIsTriedWhenOneFails() {
        // No context matches this path, so the server answers 404.
        String failing = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing/";
        assertEquals(Arrays.asList("10.0.0.1:8080"), EurekaHttpUtils.getUpIpPorts(failing + "," + url, "demo"));
        assertTrue(EurekaHttpUtils.getUpIpPorts(failing, "demo").isEmpty());
        assertTrue(EurekaHttpUtils.getUpIpMetadataMap(failing, "demo").isEmpty());
    }
}
