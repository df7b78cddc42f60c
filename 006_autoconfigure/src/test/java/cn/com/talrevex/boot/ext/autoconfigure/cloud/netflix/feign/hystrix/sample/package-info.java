/**
 * Package defaults for the samples: a 1000 ms timeout, which lower levels override, and a circuit
 * breaker volume threshold of 5.
 */
@FeignHystrixProperty(name = "execution.isolation.thread.timeoutInMilliseconds", value = "1000")
@FeignHystrixProperty(name = "circuitBreaker.requestVolumeThreshold", value = "5")
package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix.sample;

import cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix.FeignHystrixProperty;
