/*
 * Ribbon ping that decides whether a discovery server is alive from its registry status and, when
 * that is UP, from an HTTP GET to "/monitor/check" on its host and port. The check uses one shared
 * Apache HttpClient with 100 ms timeouts. A 404 counts as alive, a 5xx response or any I/O failure
 * as dead, and any other status leaves the server alive. Null and non-discovery servers are always
 * reported alive. A result that differs from the server's current flag is logged at INFO with the
 * response body or the exception.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.ribbon;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractLoadBalancerPing;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认检测是否连通
 */
public class RibbonPing extends AbstractLoadBalancerPing {
    private static final Logger logger = LoggerFactory.getLogger(RibbonPing.class);
    /**
     * Built once in the static block and shared by every RibbonPing instance.
     */
    private static final CloseableHttpClient httpClient;

    BaseLoadBalancer lb = null;

    static {
        //手动把本类的日志级别设为INFO
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // The cast requires Logback as the SLF4J backend; setting INFO on this logger keeps the
        // state-change messages below from depending on the inherited level.
        ch.qos.logback.classic.Logger ribbonPingLogger = loggerContext.getLogger(RibbonPing.class);
        ribbonPingLogger.setLevel(Level.INFO);

        // A timeout raises an IOException subclass, so a server that answers slower than 100 ms
        // counts as dead.
        RequestConfig defaultRequestConfig =
                RequestConfig.custom().setConnectTimeout(100)//连接超时
                        .setSocketTimeout(100)//数据传输超时
                        .setConnectionRequestTimeout(100)//从连接池中获取连接超时
                        .build();
        // One connection per host and no automatic retries keep each check to a single quick
        // attempt.
        httpClient = HttpClientBuilder.create()
                //设置全局缺省的请求配置
                .setDefaultRequestConfig(defaultRequestConfig)
                //每个路由的最大连接数
                .setMaxConnPerRoute(1)
                .setUserAgent("RibbonPing")
                .disableAutomaticRetries()
                .setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
                    @Override
                    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                        long time = super.getKeepAliveDuration(response, context);
                        // -1 means the response set no keep-alive timeout; idle connections are
                        // then kept for 30 s instead of indefinitely.
                        if (time == -1) {
                            time = 30 * 1000;
                        }
                        return time;
                    }
                })
                .build();
    }

    public BaseLoadBalancer getLb() {
        return lb;
    }

    public void setLb(BaseLoadBalancer lb) {
        this.lb = lb;
    }

    @Override
    public boolean isAlive(Server server) {
        boolean isAlive = true;
        if(server != null && server instanceof DiscoveryEnabledServer){
            DiscoveryEnabledServer dServer = (DiscoveryEnabledServer)server;
            InstanceInfo instanceInfo = dServer.getInstanceInfo();
            if(instanceInfo != null){
                InstanceInfo.InstanceStatus status = instanceInfo.getStatus();
                // A null status leaves the server alive; any status other than UP marks it dead
                // and skips the HTTP check.
                if(status != null){
                    isAlive = status.equals(InstanceInfo.InstanceStatus.UP);
                }
            }
            Exception exception = null;
            String monitorCheckResult = null;
            if(isAlive){
                final String monitorCheckUrl = "http://"+ dServer.getHostPort() + "/monitor/check";
                HttpGet httpGet = new HttpGet(monitorCheckUrl);
                // try-with-resources closes the response, which returns the connection to a pool
                // that holds only one per host.
                try (CloseableHttpResponse resp = httpClient.execute(httpGet)) {
                    int statusCode = resp.getStatusLine().getStatusCode();
                    monitorCheckResult = IOUtils.toString(resp.getEntity().getContent());
                    // A missing endpoint is treated as alive so services without it stay in
                    // rotation; statuses below 500 keep the server alive.
                    if (statusCode == HttpStatus.SC_NOT_FOUND) {
                        logger.error(
                                "server: {} has no http endpoint /monitor/check, please setup,get help from here: http://wiki.example/pages/viewpage.action?pageId=5252873",
                                dServer.getHostPort());
                        isAlive = true;
                    } else if (statusCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        isAlive = false;
                    }
                } catch (MalformedURLException e) {
                    logger.error(e.getMessage(), e);
                    isAlive = false;
                } catch (IOException e) {
                    isAlive = false;
                    exception = e;
                }
            }
            // Only differences from the flag already on the Server are logged, so repeated pings
            // with the same result stay quiet.
            if(server.isAlive() != isAlive){
                String appName = instanceInfo == null ? null : instanceInfo.getAppName();
                if(exception != null){
                    logger.info("[ping in ribbon] detect that {}[{}] is {}，exceptionClass:{}, errorMsg:{}",appName,server.getHostPort(),(isAlive?"alive":"dead"),exception.getClass().getName(),exception.getMessage());
                }else{
                    logger.info("[ping in ribbon] detect that {}[{}] is {}, [/monitor/check] result:{}",appName,server.getHostPort(),(isAlive?"alive":"dead"),monitorCheckResult);
                }
            }
        }
        return isAlive;
    }

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {

    }

    /**
     * Closes the static client shared by every RibbonPing instance, not only this one.
     */
    public void destroy() {
        try {
            httpClient.close();
        } catch (IOException e) {
            logger.error("",e);
        }
    }
}
