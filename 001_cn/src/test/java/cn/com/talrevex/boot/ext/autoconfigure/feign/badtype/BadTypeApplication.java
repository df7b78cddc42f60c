/*
 * Declares a Feign client whose return type has conflicting JSON creators. The registrar test
 * expects startup to fail with a message that the type can not be deserialized by json. So the
 * return type is checked when the application starts, before any call is made.
 */
package cn.com.talrevex.boot.ext.autoconfigure.feign.badtype;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.cloud.netflix.feign.CustomFeignClientsRegistrar;
import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.RequestMapping;

@Configuration
@EnableAutoConfiguration
@Import(CustomFeignClientsRegistrar.class)
public class BadTypeApplication {

    @FeignClient("bad-type")
    public interface BadTypeClient {
        @RequestMapping("/value")
        ConflictingCreators value();
    }

    /**
     * Jackson can't tell which creator to use.
     */
    public static class ConflictingCreators {
        @JsonCreator
        public ConflictingCreators(@JsonProperty("text") String text) {
        }

        /**
         * Differs from the other creator only in property name and parameter type, so neither one
         * can be chosen.
         */
        @JsonCreator
        public ConflictingCreators(@JsonProperty("number") Integer number) {
        }
    }
}
