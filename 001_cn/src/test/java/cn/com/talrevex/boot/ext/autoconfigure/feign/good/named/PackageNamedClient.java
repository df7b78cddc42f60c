package cn.com.talrevex.boot.ext.autoconfigure.feign.good.named;

import cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix.HystrixDisabled;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Takes its name from its package, and is called without Hystrix.
 */
@FeignClient
@HystrixDisabled
public interface PackageNamedClient {
    @RequestMapping("/echo")
    String echo(@RequestParam("text") String text);
}
