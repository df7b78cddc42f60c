/*
 * Fetches an application's registration record from a Eureka server's REST endpoint,
 * apps/{serviceId}, and extracts its instances whose status is UP. Both public lookups take the
 * same path: getServiceRegisteredInfo fetches the JSON body over one shared pooled client, trying
 * the comma-separated server URLs in turn, then parseInstancesArray pulls out the instance array.
 * One lookup returns "ip:port" strings and the other maps each IP to its metadata object. A failed
 * fetch or blank body yields an empty result, while a blank server URL argument throws.
 */
package cn.com.talrevex.boot.netflix.eureka;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EurekaHttpUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(EurekaHttpUtils.class);

    /**
     * Counts attempts in total, not per URL: with two URLs, five attempts reach them in the order
     * first, second, first, second, first.
     */
    private static final int NUMBER_OF_RETRIES = 5;

    private static final Splitter SPLITTER = Splitter.on(",");
    /**
     * Automatic retries are off, so the only retrying is the loop in getServiceRegisteredInfo, and
     * redirects are not followed, so a 3xx answer counts as a failed attempt. A pooled connection
     * is given at most 100 ms to lease, and 150 ms each to connect and read.
     */
    private static final CloseableHttpClient HTTP_CLIENT = HttpClientBuilder.create()
            .setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(150)
                    .setSocketTimeout(150)
                    .setConnectionRequestTimeout(100).build()
            ).setMaxConnPerRoute(1)
            .setMaxConnTotal(10)
            .evictExpiredConnections()
            .disableAutomaticRetries()
            .disableCookieManagement()
            .useSystemProperties()
            .disableRedirectHandling()
            .setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
                @Override
                public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                    // The superclass returns -1 when the response carries no Keep-Alive timeout.
                    long time = super.getKeepAliveDuration(response, context);
                    // 服务端未指定keep-alive时, 默认保持30秒
                    if (time == -1) {
                        time = 30000;
                    }
                    return time;
                }
            }).build();

    /**
     * 获取某一应用当前处于UP状态的实例ip:port列表
     *
     * @param eurekaServerUrl eurekaServerUrl
     * @param serviceId 应用名称
     * @return 当前处于UP状态的实例ip:port列表
     */
    public static List<String> getUpIpPorts(String eurekaServerUrl, String serviceId) {
        String registeredInfo = getServiceRegisteredInfo(eurekaServerUrl, serviceId);
        JSONArray instaces = parseInstancesArray(registeredInfo);
        // Null here means the fetch failed, the body was blank, or the record had no "instance"
        // array.
        if (instaces == null) {
            return Collections.emptyList();
        }
        List<String> ipPorts = new ArrayList<>();
        for (Object instace : instaces) {
            JSONObject inst = (JSONObject) instace;
            if (!"UP".equals(inst.getString("status"))) {
                continue;
            }
            String ip = inst.getString("ipAddr");
            // Eureka's JSON wraps the port in an object whose "$" field holds the number;
            // getIntValue gives 0 if that field is absent.
            int port = inst.getJSONObject("port").getIntValue("$");
            ipPorts.add(ip + ":" + port);
        }
        return ipPorts;
    }

    public static Map<String, JSONObject> getUpIpMetadataMap(String eurekaServerUrl, String serviceId) {
        String registeredInfo = getServiceRegisteredInfo(eurekaServerUrl, serviceId);
        JSONArray instaces = parseInstancesArray(registeredInfo);
        if (instaces == null) {
            return Collections.emptyMap();
        }
        Map<String, JSONObject> ipMetadataMap = new HashMap<>();
        for (Object instace : instaces) {
            JSONObject inst = (JSONObject) instace;
            if (!"UP".equals(inst.getString("status"))) {
                continue;
            }
            String ip = inst.getString("ipAddr");
            JSONObject metadata = inst.getJSONObject("metadata");
            // Keyed by IP alone, so two UP instances on one host with different ports keep only
            // the later one's metadata.
            ipMetadataMap.put(ip, metadata);
        }
        return ipMetadataMap;
    }

    private static JSONArray parseInstancesArray(String registeredInfo) {
        if (StringUtils.isBlank(registeredInfo)) {
            return null;
        }
        // Expects a body shaped like {"application":{"instance":[...]}}.
        JSONObject infoJSONObj = JSON.parseObject(registeredInfo);
        JSONObject applicationJSONObj = infoJSONObj.getJSONObject("application");
        return applicationJSONObj.getJSONArray("instance");
    }

    private static String getServiceRegisteredInfo(String eurekaServerUrl, String serviceId) {
        if (StringUtils.isBlank(eurekaServerUrl)) {
            throw new RuntimeException("eureka地址不能为空");
        }
        List<String> eurekaUrls = SPLITTER.splitToList(eurekaServerUrl);
        if (CollectionUtils.isEmpty(eurekaUrls)) {
            throw new RuntimeException("eureka地址错误, eurekaServerUrl=" + eurekaServerUrl);
        }

        // 依次轮换各个eureka地址进行重试
        for (int retry = 0; retry < NUMBER_OF_RETRIES; retry++) {
            // The modulo wraps the attempt index around the URL list, so fewer URLs than attempts
            // is fine.
            String currentEurekaUrl = eurekaUrls.get(retry % eurekaUrls.size());

            HttpUriRequest getRequest = new HttpGet(currentEurekaUrl + "apps/" + serviceId);
            getRequest.addHeader("Accept", "application/json");
            getRequest.addHeader("Accept-Encoding", "gzip");

            try (CloseableHttpResponse response = HTTP_CLIENT.execute(getRequest)) {
                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    // The body is read in full before try-with-resources closes the response,
                    // which returns the connection to the pool.
                    return EntityUtils.toString(response.getEntity());
                }
                // A non-200 status is thrown so it shares the catch below: logged, then the next
                // URL is tried.
                throw new Exception("status code = " + statusCode);
            } catch (Exception e) {
                LOGGER.warn("通过http方式调用eureka接口获取注册信息异常, 应用名称: {}, error msg: {}", serviceId, e.getMessage());
            }
        }

        LOGGER.error("通过http方式调用eureka接口获取注册信息异常, 重试5次后依然失败");
        // The null makes parseInstancesArray return null, which the public lookups turn into an
        // empty collection.
        return null;
    }
}
