package cn.com.talrevex.example;

import cn.com.talrevex.boot.ext.autoconfigure.perftest.PerfTestAutoConfiguration.TransmittableThreadLocalHolder;

import java.util.concurrent.ExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.feign.CustomFeignClientsRegistrar;
import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * An application of the library: it registers its Feign client with the project's registrar and
 * serves that client itself, through Ribbon.
 */
@SpringBootApplication
@Import(CustomFeignClientsRegistrar.class)
public class ExampleApplication {

    @FeignClient("greeting")
    public interface GreetingClient {
        @RequestMapping("/greeting/{name}")
        String greet(@PathVariable("name") String name);
    }

    @RestController
    public static class GreetingController {

        @Autowired
        private GreetingClient greetingClient;
        @Autowired
        private ExecutorService executorService;

        @RequestMapping("/greeting/{name}")
        public String greeting(@PathVariable("name") String name) {
            return "hello, " + name;
        }

        /**
         * Calls through the Feign client, and tells whether a task on the thread pool sees this
         * request as pressure-test traffic.
         */
        @RequestMapping("/hello/{name}")
        public String hello(@PathVariable("name") String name) throws Exception {
            Boolean pressureTest = executorService.submit(TransmittableThreadLocalHolder.threadLocal2PressureTest::get).get();
            return greetingClient.greet(name) + " (pressure test: " + Boolean.TRUE.equals(pressureTest) + ")";
        }
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
