/*
 * When Hystrix is on the classpath, installs the custom concurrency strategy in Hystrix's global
 * plugin registry. On refresh of an embedded web context it also runs one empty Hystrix command,
 * so Hystrix's first-use setup happens before real traffic. The warm-up uses the first name from
 * the registrar's set of enabled Feign clients as its group key.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.hystrix;

import com.netflix.hystrix.Hystrix;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;

import java.util.Set;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.cloud.netflix.feign.CustomFeignClientsRegistrar;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * 项目名称：boot-ext
 *
 */
@Configuration
@ConditionalOnClass({Hystrix.class})
public class HystrixAutoConfiguration {

    @Bean
    public HystrixConcurrencyStrategy getHystrixConcurrencyStrategy() {
        HystrixConcurrencyStrategy strategy = new CustomHystrixConcurrencyStrategy();
        // Hystrix takes one strategy per JVM: the last context started hands in its own.
        HystrixPlugins.reset();
        // Registering throws IllegalStateException if a strategy is already set, hence the reset
        // first; reset clears every registered Hystrix plugin, not only this strategy.
        HystrixPlugins.getInstance().registerConcurrencyStrategy(strategy);
        return strategy;
    }


    @Bean
    public ApplicationListener HystrixInitListener() {
        // Other context types that refresh, such as child contexts, are ignored by the instanceof
        // check.
        return new ApplicationListener<ContextRefreshedEvent>() {
            @Override
            public void onApplicationEvent(ContextRefreshedEvent event) {
                //发生在容器刷新（base初始化完毕）的时候
                if (event.getApplicationContext() instanceof EmbeddedWebApplicationContext) {
                    //web环境下获取feign客户端
                    Set<String> enabledFeignClientNames = CustomFeignClientsRegistrar.getEnabledFeignClientNames();
                    // With no enabled Feign clients there is no warm-up; which name is used
                    // depends on the set's iteration order.
                    if (!enabledFeignClientNames.isEmpty()) {
                        //只用第一个feign客户端名执行一次空命令来预先初始化hystrix
                        String anyfeignClientName = enabledFeignClientNames.iterator().next();

                        // The group key also selects the default thread pool, so that client's
                        // pool and metrics are created here; execute blocks the refresh thread
                        // until the command finishes.
                        HystrixCommand<String> command = new HystrixCommand<String>(HystrixCommandGroupKey.Factory.asKey(anyfeignClientName)) {
                            @Override
                            protected String run() throws Exception {
                                return null;
                            }
                        };
                        command.execute();
                    }
                }

            }
        };
    }








}
