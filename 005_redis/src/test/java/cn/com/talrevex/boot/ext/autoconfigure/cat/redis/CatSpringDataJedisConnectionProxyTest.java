/*
 * Runs an in-memory Redis mock for each test and builds the CAT-wrapped Jedis connection factory
 * against it. It checks that a value set through CatSpringDataJedisConnectionProxy is read back
 * unchanged.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cat.redis;

import static org.junit.Assert.assertArrayEquals;

import com.github.fppt.jedismock.RedisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.redis.connection.jedis.JedisConnection;

public class CatSpringDataJedisConnectionProxyTest {

    private RedisServer redis;
    private CatSpringDataJedisConnectionFactoryWrapper factory;

    @Before
    public void start() throws Exception {
        redis = RedisServer.newRedisServer().start();
        factory = new CatSpringDataJedisConnectionFactoryWrapper();
        factory.setHostName(redis.getHost());
        factory.setPort(redis.getBindPort());
        // Host and port must be set before afterPropertiesSet initializes the factory. stop
        // destroys the factory before the server it points at.
        factory.afterPropertiesSet();
    }

    @After
    public void stop() throws Exception {
        factory.destroy();
        redis.stop();
    }

    @Test
    public void valueSetThroughTheProxiesIsReadBack() {
        CatSpringDataJedisConnectionProxy connection =
                new CatSpringDataJedisConnectionProxy((JedisConnection) factory.getConnection());
        connection.set("key".getBytes(), "value".getBytes());
        assertArrayEquals("value".getBytes(), connection.get("key".getBytes()));
        // Closing the proxy returns the connection before the factory and server are torn down in
        // stop.
        connection.close();
    }
}
