package cn.feigntest;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.cloud.netflix.feign.CustomFeignClientsRegistrar;
import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Its client takes its name from a package of two levels, which is too short.
 */
@Configuration
@EnableAutoConfiguration
@Import(CustomFeignClientsRegistrar.class)
public class ShortPackageApplication {

    @FeignClient
    public interface UnnamedClient {
        @RequestMapping("/value")
        String value();
    }
}
