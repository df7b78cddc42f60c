/*
 * Routes each connection request by the current thread's pressure-test flag.
 * AbstractRoutingDataSource calls determineCurrentLookupKey and picks between the two keyed
 * targets that afterPropertiesSet builds. afterPropertiesSet must run before first use, since it
 * creates the shadow pool and registers both targets.
 */
package cn.com.talrevex.boot.ext.autoconfigure.perftest;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 压测流量（压测标志为 true）使用影子库, 其他流量使用原数据源.
 * 影子库是一个 dbcp2 连接池, 驱动和账号同原库, 库名加后缀 _perf; 原数据源不是 BasicDataSource 时没有影子库.
 */
public class PerfTestRoutingDataSource extends AbstractRoutingDataSource {

    private static final String ORIGINAL = "original";
    private static final String SHADE = "shade";
    private static final String SHADE_SUFFIX = "_perf";

    private final DataSource originalDataSource;
    /**
     * Null until afterPropertiesSet runs, and stays null when the original is not a
     * BasicDataSource.
     */
    private BasicDataSource shadeDataSource;

    public PerfTestRoutingDataSource(DataSource originalDataSource) {
        this.originalDataSource = originalDataSource;
    }

    @Override
    public void afterPropertiesSet() {
        Map<Object, Object> targetDataSources = new HashMap<>();
        targetDataSources.put(ORIGINAL, originalDataSource);
        // Only a BasicDataSource exposes the driver, account and URL needed to build the shadow
        // pool; any other type gets the original target alone.
        if (originalDataSource instanceof BasicDataSource) {
            BasicDataSource original = (BasicDataSource) originalDataSource;
            shadeDataSource = new BasicDataSource();
            shadeDataSource.setDriverClassName(original.getDriverClassName());
            shadeDataSource.setUsername(original.getUsername());
            shadeDataSource.setPassword(original.getPassword());
            shadeDataSource.setUrl(shadeUrl(original.getUrl()));
            targetDataSources.put(SHADE, shadeDataSource);
        }
        setTargetDataSources(targetDataSources);
        setDefaultTargetDataSource(originalDataSource);
        // The base class resolves the target map in its own afterPropertiesSet, so the map and the
        // default target must be set before this call.
        super.afterPropertiesSet();
    }

    /**
     * The database name ends where the URL's parameters begin, e.g. jdbc:mysql://host/db?a=1 gives
     * jdbc:mysql://host/db_perf?a=1.
     */
    private static String shadeUrl(String url) {
        int end = url.length();
        for (char separator : new char[]{'?', ';'}) {
            int index = url.indexOf(separator);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        return url.substring(0, end) + SHADE_SUFFIX + url.substring(end);
    }

    @Override
    protected Object determineCurrentLookupKey() {
        Boolean isTestMode = PerfTestAutoConfiguration.TransmittableThreadLocalHolder.threadLocal2PressureTest.get();
        // A null or false flag, or a missing shadow pool, selects the original target.
        return isTestMode != null && isTestMode && shadeDataSource != null ? SHADE : ORIGINAL;
    }

    public BasicDataSource getOriginalDataSource() {
        // Null when the original is some other kind of DataSource.
        return originalDataSource instanceof BasicDataSource ? (BasicDataSource) originalDataSource : null;
    }

    public BasicDataSource getShadeDataSource() {
        return shadeDataSource;
    }
}
