/*
 * Runs Redis and MongoDB in memory with a non-web Spring context that holds the perf-test aspects.
 * It checks that writes made while the pressure-test thread-local flag is set go to shadow stores.
 * Redis writes are expected on a second mock server registered in JedisPerfAspect's shadow map.
 * Mongo inserts are expected in the original database's name plus _perf. Store errors must reach
 * the caller unchanged, and the flag is cleared after each test.
 */
package cn.com.talrevex.boot.ext.autoconfigure.perftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talrevex.boot.ext.autoconfigure.perftest.PerfTestAutoConfiguration.TransmittableThreadLocalHolder;

import com.github.fppt.jedismock.RedisServer;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

import redis.clients.jedis.Jedis;

public class PerfAspectsTest {

    private static RedisServer originalRedis;
    private static RedisServer shadowRedis;
    private static MongoServer mongo;
    private static String mongoUri;
    private static ConfigurableApplicationContext context;

    /**
     * Mongo auto-configuration is excluded because the MongoTemplate bean below is built by hand
     * from the in-memory server's URI.
     */
    @Configuration
    @EnableAutoConfiguration(exclude = {MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
    static class Application {

        @Bean
        public JedisPerfAspect jedisPerfAspect() {
            return new JedisPerfAspect();
        }

        @Bean
        public SpringDataMongodbPerfAspect springDataMongodbPerfAspect() {
            return new SpringDataMongodbPerfAspect();
        }

        @Bean
        public JedisConnectionFactory jedisConnectionFactory() {
            JedisConnectionFactory factory = factory(originalRedis);
            // unpooled, so closing a connection disconnects it
            factory.setUsePool(false);
            return factory;
        }

        @Bean
        public MongoTemplate mongoTemplate() throws Exception {
            return new MongoTemplate(new SimpleMongoDbFactory(new MongoClientURI(mongoUri)));
        }
    }

    /**
     * Points a Jedis factory at a mock server. afterPropertiesSet still has to run: the context
     * does that for the bean, and start does it for the shadow.
     */
    private static JedisConnectionFactory factory(RedisServer server) {
        JedisConnectionFactory factory = new JedisConnectionFactory();
        factory.setHostName(server.getHost());
        factory.setPort(server.getBindPort());
        return factory;
    }

    @BeforeClass
    public static void start() throws Exception {
        originalRedis = RedisServer.newRedisServer().start();
        shadowRedis = RedisServer.newRedisServer().start();
        JedisConnectionFactory shadowFactory = factory(shadowRedis);
        // fewer connections than the marked writes below: each must be given back
        shadowFactory.getPoolConfig().setMaxTotal(2);
        // Waiting at most 2 seconds for a connection makes an unreturned connection fail the test
        // instead of hanging it.
        shadowFactory.getPoolConfig().setMaxWaitMillis(2000);
        shadowFactory.afterPropertiesSet();
        JedisPerfAspect.shadeDataSource.put(originalRedis.getHost() + originalRedis.getBindPort(), shadowFactory);

        mongo = new MongoServer(new MemoryBackend());
        // Port 0 lets the OS pick a free port, read back through getLocalAddress.
        mongo.bind("127.0.0.1", 0);
        InetSocketAddress address = mongo.getLocalAddress();
        mongoUri = "mongodb://127.0.0.1:" + address.getPort() + "/shop?connectTimeoutMS=2000";
        // a URI whose database name has no options after it
        SpringDataMongodbPerfAspect.OriginDataBaseUri.put("shop", "mongodb://127.0.0.1:" + address.getPort() + "/shop");

        // Started last, after the shadow map and URI registry are filled.
        context = new SpringApplicationBuilder(Application.class).web(false).run();
    }

    @AfterClass
    public static void stop() throws Exception {
        context.close();
        mongo.shutdownNow();
        originalRedis.stop();
        shadowRedis.stop();
    }

    @After
    public void clearFlag() {
        // Runs after every test, so a failed test that set the flag cannot send the next test's
        // writes to the shadows.
        TransmittableThreadLocalHolder.threadLocal2PressureTest.remove();
    }

    private static String get(RedisServer server, String key) {
        // A direct client, outside the context and its aspects, reads what each server really
        // holds.
        try (Jedis jedis = new Jedis(server.getHost(), server.getBindPort())) {
            return jedis.get(key);
        }
    }

    @Test
    public void redisWritesUnderTheFlagGoToTheShadow() {
        StringRedisTemplate template = new StringRedisTemplate(context.getBean(JedisConnectionFactory.class));
        // Written before the flag is set, so it must stay on the original server.
        template.opsForValue().set("normal", "1");
        TransmittableThreadLocalHolder.threadLocal2PressureTest.set(true);
        // Five flagged writes share a shadow pool of two connections. Each write must give its
        // connection back, or the third waits out the 2-second limit.
        for (int i = 0; i < 5; i++) {
            template.opsForValue().set("perf" + i, "1");
        }
        try {
            // perf0 holds a string on the shadow, so a list push there fails with a Redis type
            // error, surfaced as DataAccessException.
            template.opsForList().leftPush("perf0", "1");
            fail("a list command on a string");
        } catch (DataAccessException e) {
            // what the shadow throws reaches the caller as it is
        }

        RedisConnection connection = context.getBean(JedisConnectionFactory.class).getConnection();
        ((Jedis) connection.getNativeConnection()).set("native", "1");
        connection.close();
        // The factory is unpooled, so close is expected to disconnect the connection the aspect
        // handed out.
        assertTrue(connection.isClosed());

        assertEquals("1", get(originalRedis, "normal"));
        assertNull(get(shadowRedis, "normal"));
        for (int i = 0; i < 5; i++) {
            assertEquals("1", get(shadowRedis, "perf" + i));
            assertNull(get(originalRedis, "perf" + i));
        }
        assertEquals("1", get(shadowRedis, "native"));
        assertNull(get(originalRedis, "native"));
    }

    @Test
    public void mongoInsertsUnderTheFlagGoToThePerfDatabase() {
        MongoTemplate template = context.getBean(MongoTemplate.class);
        template.insert(new BasicDBObject("order", "normal"), "orders");
        TransmittableThreadLocalHolder.threadLocal2PressureTest.set(true);
        BasicDBObject perf = new BasicDBObject("order", "perf");
        template.insert(perf, "orders");
        assertEquals(1, template.findAll(BasicDBObject.class, "orders").size());
        try {
            // The first insert set an _id on this same object, so inserting it again hits a
            // duplicate key in the perf database.
            template.insert(perf, "orders");
            fail("the same _id twice");
        } catch (DuplicateKeyException e) {
            // what the shadow throws reaches the caller as it is
        }

        // A plain client bypasses the aspect and checks both databases: the normal order only in
        // shop, the perf order only in shop_perf.
        try (MongoClient client = new MongoClient(new MongoClientURI(mongoUri))) {
            assertEquals(1, client.getDatabase("shop").getCollection("orders").count(new BasicDBObject("order", "normal")));
            assertEquals(0, client.getDatabase("shop").getCollection("orders").count(new BasicDBObject("order", "perf")));
            assertEquals(1, client.getDatabase("shop_perf").getCollection("orders").count(new BasicDBObject("order", "perf")));
        }
    }
}
