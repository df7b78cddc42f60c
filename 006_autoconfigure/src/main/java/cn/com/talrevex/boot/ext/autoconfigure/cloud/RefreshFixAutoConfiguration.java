/*
 * Spring Boot auto-configuration that, when Spring Cloud's RefreshScope class is on the classpath,
 * supplies a FixedRefreshScope under the bean name "refreshScope" unless one is already defined.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cloud;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.autoconfigure.RefreshAutoConfiguration;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Ordering before RefreshAutoConfiguration means this bean definition is evaluated first, so the
 * bean name "refreshScope" is already claimed when the default configuration is processed.
 */
@Configuration
@ConditionalOnClass(RefreshScope.class)
@AutoConfigureBefore(RefreshAutoConfiguration.class)
public class RefreshFixAutoConfiguration {
    /**
     * Registers FixedRefreshScope as the refreshScope bean ahead of the default RefreshAutoConfiguration.
     */
    @Bean(value = "refreshScope")
    @ConditionalOnMissingBean(RefreshScope.class)
    protected RefreshScope fixedRefreshScope(){
        // Only reached when no RefreshScope bean exists, so an application's own RefreshScope
        // always takes precedence over this one.
        return new FixedRefreshScope();
    }
}
