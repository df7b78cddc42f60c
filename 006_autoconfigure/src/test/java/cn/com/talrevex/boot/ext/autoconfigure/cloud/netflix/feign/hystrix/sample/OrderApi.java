/*
 * Sample Feign interface for the setter factory tests, with Hystrix keys and properties at
 * interface and method level.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix.sample;

import cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix.FeignHystrixCommand;
import cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix.FeignHystrixProperty;

/**
 * Interface level: group and pool keys, a 2000 ms timeout, and a core size of 4, which is allowed
 * because a pool key is named.
 */
@FeignHystrixCommand(groupKey = "orders", threadPoolKey = "orders-pool",
        properties = @FeignHystrixProperty(name = "execution.isolation.thread.timeoutInMilliseconds", value = "2000"))
@FeignHystrixProperty(name = "coreSize", value = "4")
public interface OrderApi {

    /**
     * The method names its command key and sets a 3000 ms timeout, the value the test expects to
     * win.
     */
    @FeignHystrixCommand(commandKey = "findOrder")
    @FeignHystrixProperty(name = "execution.isolation.thread.timeoutInMilliseconds", value = "3000")
    String find(Long id);

    /**
     * Runs on the pool named after the target, where pool settings are not allowed.
     */
    interface DefaultPoolApi {
        @FeignHystrixProperty(name = "maxQueueSize", value = "10")
        String find(Long id);
    }
}
