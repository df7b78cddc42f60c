/*
 * Reads and sets a service group name kept in a Brave baggage field of the current trace context.
 * Both methods look the field up by name and do nothing, or return null, when the context has no
 * such field. setGroupKey writes only while the field is empty, so the first group set stays.
 */
package cn.com.talrevex.boot.grouping;

import brave.baggage.BaggageField;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServiceGroupUtils {
    private static final Logger log = LoggerFactory.getLogger(ServiceGroupUtils.class);

    private ServiceGroupUtils() {
    }

    /**
     * 服务分组在 baggage 中的字段名
     */
    public static final String TALREVEX_SERVICE_GROUP_KEY = "_talrevexServiceGroupKey";

    /**
     * 使用 IP 分组时的前缀，即：dev_ip_:x.x.x.x
     */
    public static final String TALREVEX_SERVICE_GROUP_IP_PREFIX = "dev_ip_";

    /**
     * 服务分组对应的环境变量名
     */
    public static final String ENV_TALREVEX_SERVICE_GROUP_KEY = "TALREVEX_SERVICE_GROUP_KEY";

    /**
     * 获取当前服务组的名称，如果当前没有进行服务分组，则调用返回 null
     * @return 服务组名称
     */
    public static String getCurrentGroupKey() {
        String groupKey = null;
        BaggageField field = BaggageField.getByName(TALREVEX_SERVICE_GROUP_KEY);
        if (field != null) {
            groupKey = field.getValue();
        }
        return groupKey;
    }

    /**
     * 设置当前路由的值，如果当前已经被设置，则不生效。
     * @param value 服务组名称
     */
    public static void setGroupKey(String value) {
        BaggageField field = BaggageField.getByName(TALREVEX_SERVICE_GROUP_KEY);
        // StringUtils.isEmpty treats null and "" alike, so either one lets the new value be
        // written.
        if (field != null && StringUtils.isEmpty(field.getValue())) {
            field.updateValue(value);
        }
    }
}
