/*
 * Checks that PerfTestRoutingDataSource sends queries to a shadow database while the pressure-test
 * flag is set on the thread, and to the original otherwise. Two H2 in-memory databases each hold a
 * one-row table that names them.
 */
package cn.com.talrevex.boot.ext.autoconfigure.perftest;

import static org.junit.Assert.assertEquals;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class PerfTestRoutingDataSourceTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps each in-memory database alive after this setup source's connections
     * close.
     */
    private static void createNamed(String url, String name) {
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setUrl(url);
        dataSource.setUsername("sa");
        new JdbcTemplate(dataSource).execute("create table db (name varchar(10)); insert into db values ('" + name + "')");
    }

    @Test
    public void pressureTestTrafficReadsTheShadowDatabase() throws Exception {
        // The router is given only the original. Reading "shadow" requires it to reach
        // orders_perf, whose name adds _perf to the original's database name.
        createNamed("jdbc:h2:mem:orders_perf;DB_CLOSE_DELAY=-1", "shadow");
        createNamed("jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1", "original");
        BasicDataSource original = new BasicDataSource();
        original.setDriverClassName("org.h2.Driver");
        original.setUrl("jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1");
        original.setUsername("sa");
        PerfTestRoutingDataSource routing = new PerfTestRoutingDataSource(original);
        // Outside Spring this must be called by hand before the first query.
        routing.afterPropertiesSet();
        JdbcTemplate jdbc = new JdbcTemplate(routing);

        assertEquals("original", jdbc.queryForObject("select name from db", String.class));
        PerfTestAutoConfiguration.TransmittableThreadLocalHolder.threadLocal2PressureTest.set(true);
        try {
            assertEquals("shadow", jdbc.queryForObject("select name from db", String.class));
        } finally {
            // Removing the flag in finally keeps it from leaking into later tests on this thread.
            PerfTestAutoConfiguration.TransmittableThreadLocalHolder.threadLocal2PressureTest.remove();
        }
        routing.getShadeDataSource().close();
        original.close();
    }
}
