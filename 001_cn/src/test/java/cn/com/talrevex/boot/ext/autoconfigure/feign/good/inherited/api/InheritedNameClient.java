package cn.com.talrevex.boot.ext.autoconfigure.feign.good.inherited.api;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Takes its name from the parent package, which holds no class but its package-info.
 */
@FeignClient
public interface InheritedNameClient {
    @RequestMapping("/echo")
    String echo(@RequestParam("text") String text);
}
