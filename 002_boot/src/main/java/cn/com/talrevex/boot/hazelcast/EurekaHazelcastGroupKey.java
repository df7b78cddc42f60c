package cn.com.talrevex.boot.hazelcast;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.Ordered;

/**
 * eureka 分组的 key
 */
public abstract class EurekaHazelcastGroupKey implements Ordered {

    private final static String SEPARATOR = "-";
    /**
     * 分组的所有因素,比如使用 IP，地区等
     */
    private final String factor;

    public EurekaHazelcastGroupKey(final String factor) {
        this.factor = factor;
    }

    /**
     * 分组前缀，可以是 ip 或者地区等
     * @return 分组前缀
     */
    public abstract String prefix();

    /**
     * 获取分组key
     * @return 分组key
     */
    public String getKey() {
        // A null, empty or whitespace-only factor means no grouping.
        if (StringUtils.isBlank(factor)) {
            // 没有设置分组
            return null;
        }
        // For example, prefix "region" and factor "east" give "region-east".
        return this.prefix() + SEPARATOR + factor;
    }
}
