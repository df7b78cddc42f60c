/*
 * Customizes Ribbon client-side load balancing. A PropertiesFactory registered ahead of Ribbon's
 * auto-configuration maps IRule to a weighted zone rule and IPing to RibbonPing. A ping strategy
 * pings servers in parallel on a shared 20-thread pool. Refresh listeners build each enabled Feign
 * client's Ribbon config up front and put that strategy into a context's ILoadBalancer by
 * reflection. The rule does weighted round robin over eligible servers using the "weight" and
 * "serverStartUpTime" metadata, with reduced weight during warm-up, and falls back to the parent
 * rule when none are eligible.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.ribbon;

import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;
import cn.com.talrevex.wolf.utils.ConcurrentUtils;
import cn.com.talrevex.wolf.utils.NumberUtils;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IPingStrategy;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ZoneAvoidanceRule;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.cloud.netflix.feign.CustomFeignClientsRegistrar;
import org.springframework.cloud.netflix.ribbon.PropertiesFactory;
import org.springframework.cloud.netflix.ribbon.RibbonAutoConfiguration;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.ReflectionUtils;

@Configuration
@ConditionalOnClass({IPing.class,IRule.class,ILoadBalancer.class,IPingStrategy.class})
public class RibbonCustomAutoConfiguration {
    // Ribbon's per-client context factory; asking it for a client's config creates that client's
    // child context on first use.
    @Resource
    private SpringClientFactory springClientFactory;

    @Bean
    public ApplicationListener SpringClientFactoryInitListener() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            @Override
            public void onApplicationEvent(ContextRefreshedEvent event) {
                //发生在容器刷新（base初始化完毕）的时候
                if (event.getApplicationContext() instanceof EmbeddedWebApplicationContext) {
                    //web环境下获取feign客户端
                    Set<String> enabledFeignClientNames = CustomFeignClientsRegistrar.getEnabledFeignClientNames();
                    // Fetching each config forces the per-client Ribbon context to be built at
                    // startup rather than on the first call through that client.
                    for (String name : enabledFeignClientNames) {
                        springClientFactory.getClientConfig(name);
                    }
                }
            }
        };
    }

    @Configuration
    @AutoConfigureBefore(RibbonAutoConfiguration.class)
    @ConditionalOnClass({IPing.class,IRule.class,ILoadBalancer.class,IPingStrategy.class})
    public static class RibbonPropertiesFactoryConfiguration{
        @Bean
        public PropertiesFactory propertiesFactory(){
            return new PropertiesFactory(){
                @Override
                public String getClassName(Class clazz, String name) {
                    if (clazz.equals(IRule.class)) {
                        return CustomZoneAvoidanceRule.class.getName();
                    }
                    if(clazz.equals(IPing.class)){
                        return RibbonPing.class.getName();
                    }
                    return super.getClassName(clazz, name);
                }
            };
        }
    }


    @Bean
    public IPingStrategy getConcurrentRibbonPingStrategy(){
        // The listener below calls this method too; because the configuration class is proxied,
        // that call returns this singleton instead of a new strategy.
        return new ConcurrentPingStrategy();
    }

    @Bean
    public ApplicationListener ILoadBalancerInitListener() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            @Override
            public void onApplicationEvent(ContextRefreshedEvent event) {
                //发生在容器刷新（base初始化完毕）的时候
                try{
                    // Refresh events of child contexts also reach the parent's listeners, so this
                    // runs for each client context holding a load balancer;
                    // NoUniqueBeanDefinitionException extends NoSuchBeanDefinitionException, so
                    // zero or several matches are both ignored.
                    ILoadBalancer bean = event.getApplicationContext().getBean(ILoadBalancer.class);
                    // findField searches superclasses, so a field declared on a base class is
                    // found on subclasses; with no such field the balancer is left unchanged.
                    Field pingStrategyField = ReflectionUtils.findField(bean.getClass(), "pingStrategy");
                    if(pingStrategyField != null){
                        pingStrategyField.setAccessible(true);
                        ReflectionUtils.setField(pingStrategyField,bean,getConcurrentRibbonPingStrategy());
                    }
                }catch (NoSuchBeanDefinitionException e){

                }

            }
        };
    }

    /**
     * 并发定时健康检查
     */
    private static class ConcurrentPingStrategy implements IPingStrategy, DisposableBean {
        /**
         * Static, so one 20-thread pool serves every instance and every client, and destroy on any
         * instance shuts it down for all.
         */
        private static final ExecutorService executor = Executors.newFixedThreadPool(20,new NamedThreadFactory("ribbonPing"));
        private static final Logger logger = LoggerFactory.getLogger(ConcurrentPingStrategy.class);
        @Override
        public boolean[] pingServers(IPing ping, Server[] servers) {
            int numCandidates = servers.length;
            final boolean[] results = new boolean[numCandidates];

            if (logger.isDebugEnabled()) {
                logger.debug("LoadBalancer:  PingTask executing [" + numCandidates
                        + "] servers configured");
            }
            // The results array starts as all false, so returning it early marks every server as
            // not alive.
            if(ping == null){
                logger.error("IPing is null, will mark all servers as not alive");
                return results;
            }
            // One task per server, in the same order as servers, which is what makes the
            // positional copy below line up.
            List<Callable<Boolean >> callables = new ArrayList<>();
            for (Server server : servers) {
                callables.add(new Callable<Boolean>(){
                    @Override
                    public Boolean call() throws Exception {
                        return ping.isAlive(server);
                    }
                });
            }
            // Once the pool is terminated, no tasks are submitted and every server is reported not
            // alive.
            if(executor.isTerminated()){
                logger.error("IPing's executor is terminated(most likely your ApplicationContext is destroyed), will mark all servers as not alive");
                return results;
            }
            try {
                // Results are copied by position, so the returned list must follow the order of
                // callables. If interrupted, each server keeps its current flag.
                List<Boolean> ret = ConcurrentUtils.submitTasksBlocking(executor,callables);
                int i = 0;
                for (Boolean b : ret) {
                    results[i++] = b;
                }
            } catch (InterruptedException e) {
                // The caller keeps the interrupt, and each server its current flag.
                Thread.currentThread().interrupt();
                for (int i = 0; i < numCandidates; i++) {
                    results[i] = servers[i].isAlive();
                }
            }
            return results;
        }

        @Override
        public void destroy() throws Exception {
            // Shuts down the shared static pool.
            executor.shutdown();
        }
    }


    /**
     * 区域可用负载均衡,高可用优先模式
     *
     */
    public static class CustomZoneAvoidanceRule extends ZoneAvoidanceRule {

        /**
         * One counter drives both the weighted and the plain round robin; Math.abs of the
         * remainder keeps the index in range even after the counter wraps negative.
         */
        private final AtomicInteger nextIndex = new AtomicInteger();

        @Override
        public Server choose(Object key) {
            ILoadBalancer lb = getLoadBalancer();
            // Eligible servers are the reachable ones that pass the parent rule's predicate for
            // this key.
            List<Server> eligible = getPredicate().getEligibleServers(lb.getReachableServers(), key);
            //eligible不为空就会启用time-based-weight进行轮询
            if (!eligible.isEmpty()){
                return chooseRoundRobinWithTimeBasedWeight(eligible);
            }
            // When no server passes, the parent rule's own selection is used.
            return super.choose(key);
        }

        private Server chooseRoundRobinWithTimeBasedWeight(List<Server> eligible) {
            int length = eligible.size();
            int totalWeight = 0;
            boolean sameWeight = true;
            //计算出所有服务器的总权重
            int[] weights = new int[length];
            for (int i = 0; i < length; i++) {
                int weight = getTimeBasedWeight(eligible.get(i));
                weights[i] = weight;
                totalWeight += weight;
                // sameWeight stays true only while every weight equals the one before it.
                if (sameWeight && (i > 0) && (weight != weights[i -1])) {
                    sameWeight = false;
                }
            }

            // All-equal or all-zero weights skip to plain round robin. Example with weights [100,
            // 50]: total 150; counter value 120 gives offset 120, which is 20 after subtracting
            // 100 and -30 after subtracting 50, so the second server is picked. Over 150 counter
            // values the servers get 100 and 50 picks. A zero-weight server never wins here,
            // because subtracting 0 cannot make the offset negative.
            if((totalWeight > 0) && !sameWeight){
                //进行权重分组轮询
                int offset = Math.abs(nextIndex.getAndIncrement() % totalWeight);
                for (int i = 0; i < length; i++) {
                    offset -= weights[i];
                    if(offset < 0){
                        return eligible.get(i);
                    }
                }
            }
            //默认进行简单轮询
            return eligible.get(Math.abs(nextIndex.getAndIncrement() % eligible.size()));
        }

        /**
         * 计算服务器权重，并根据启动时间进行预热；
         * @param server
         * @return
         */
        private int getTimeBasedWeight(Server server){
            //默认权重100
            int weight = 100;
            // Servers not obtained from discovery keep weight 100 and get no warm-up.
            if(server instanceof DiscoveryEnabledServer){
                //如果用服务器开启了权重，以权重为基准值
                String weightStr = ((DiscoveryEnabledServer)server).getInstanceInfo().getMetadata().get("weight");
                weight = NumberUtils.parseInt(weightStr,100);
                weight = Math.max(weight,0); //防止小于0
            }
            //如果权重不为0，判断是否需要预热
            if(weight > 0) {
                long timestamp = 0;
                if (server instanceof DiscoveryEnabledServer) {
                    String tsStr = ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata().get("serverStartUpTime");
                    //防止小于0的时间
                    timestamp = NumberUtils.parseLong(tsStr, 0L);
                    timestamp = Math.max(timestamp, 0L);
                }
                if (timestamp > 0) {
                    //已启动时长
                    int uptime = (int) (System.currentTimeMillis() - timestamp);
                    //预热时间，默认5分钟
                    int warmup = 300 * 1000;
                    // Only a start time within the last 300000 ms scales the weight; a start time
                    // in the future gives uptime at or below 0 and keeps the full weight.
                    if (uptime > 0 && uptime < warmup) {
                        //获取预热权重
                        return calculateWarmupWeight(uptime, warmup, weight);
                    }
                }
            }
            return weight;
        }

        /**
         * 获取预热权重
         * @param uptime 已启动多长时间
         * @param warmup 预热时间
         * @param weight 权重
         * @return 预热权重
         */
        private int calculateWarmupWeight (int uptime, int warmup, int weight) {
            // Example: uptime 60000, warmup 300000, weight 100 gives 60000 / 3000 = 20. The result
            // is clamped to at least 1, so a just-started server still gets some traffic, and to
            // at most the configured weight.
            int warmupWeight = (int) ( uptime / ((float) warmup / weight));
            return warmupWeight < 1 ? 1 : (warmupWeight > weight ? weight : warmupWeight);
        }

    }
}
