/**
 * Sets fallback.enabled to false for a package only two levels deep.
 */
@FeignHystrixProperty(name = "fallback.enabled", value = "false")
package cn.hystrixtest;

import cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix.FeignHystrixProperty;
