/*
 * Declares a Feign client whose fallback class does not implement the client interface. The
 * registrar test expects starting this application to fail with "Incompatible fallback".
 */
package cn.com.talrevex.boot.ext.autoconfigure.feign.badfallback;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.cloud.netflix.feign.CustomFeignClientsRegistrar;
import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.RequestMapping;

@Configuration
@EnableAutoConfiguration
@Import(CustomFeignClientsRegistrar.class)
public class BadFallbackApplication {

    @FeignClient(name = "bad-fallback", fallback = NotAClient.class)
    public interface BadFallbackClient {
        @RequestMapping("/value")
        String value();
    }

    /**
     * Has no methods and implements nothing, so it cannot stand in for BadFallbackClient.
     */
    public static class NotAClient {
    }
}
