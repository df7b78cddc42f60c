/*
 * Serves /echo itself and records the thread of each outgoing Feign request. The registrar test
 * reads that record to tell calls run through Hystrix from direct ones. EchoClient declares a
 * fallback, and SelfClient is named after the running application.
 */
package cn.com.talrevex.boot.ext.autoconfigure.feign.good;

import feign.RequestInterceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.cloud.netflix.feign.CustomFeignClientsRegistrar;
import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * An application that starts the registrar on this package, and serves the clients itself.
 */
@Configuration
@EnableAutoConfiguration
@Import(CustomFeignClientsRegistrar.class)
public class GoodClientsApplication {

    /**
     * The threads that Feign requests were made on.
     */
    public static final List<String> REQUEST_THREADS = new CopyOnWriteArrayList<>();

    @Bean
    public RequestInterceptor threadRecorder() {
        // The interceptor runs on the thread that sends the request. The list is copy-on-write
        // because Hystrix pool threads append to it while the test thread reads it.
        return template -> REQUEST_THREADS.add(Thread.currentThread().getName());
    }

    @FeignClient(name = "echo", fallback = EchoFallback.class)
    public interface EchoClient {
        @RequestMapping("/echo")
        String echo(@RequestParam("text") String text);
    }

    public static class EchoFallback implements EchoClient {
        @Override
        public String echo(String text) {
            // Answers instead of the server if the command fails or times out. Since tests expect
            // "echo:" replies, seeing this means the real call failed.
            return "fallback";
        }
    }

    /**
     * Named after this application: the registrar leaves it out.
     */
    @FeignClient("registrar-test")
    public interface SelfClient {
        @RequestMapping("/echo")
        String echo(@RequestParam("text") String text);
    }

    @RestController
    public static class EchoController {
        @RequestMapping("/echo")
        public String echo(@RequestParam("text") String text) {
            // The prefix lets the tests tell a served reply from the fallback's.
            return "echo:" + text;
        }
    }
}
