/*
 * Decodes a failed Feign response by reading its whole body once into a byte array and checking
 * that text, as UTF-8, for the busy marker. When the marker is absent, Feign's default decoder
 * gets a rebuilt response carrying the same bytes.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign.hystrix;

import cn.com.talrevex.boot.ext.autoconfigure.web.FailFastFilter;

import feign.Response;
import feign.RetryableException;
import feign.Util;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

/**
 * 服务端繁忙（{@link FailFastFilter} 拒绝）时返回可重试异常, 其原因是 RejectedExecutionException,
 * 其他错误按 Feign 默认方式解码.
 */
public class FeignErrorDecoder implements ErrorDecoder {

    private final ErrorDecoder defaultDecoder = new ErrorDecoder.Default();

    @Override
    public Exception decode(String methodKey, Response response) {
        byte[] body = null;
        try {
            if (response.body() != null) {
                body = Util.toByteArray(response.body().asInputStream());
            }
        } catch (IOException e) {
            return defaultDecoder.decode(methodKey, response);
        }
        // A missing body leaves body null, which skips the marker check and hands the default
        // decoder a response with no body.
        if (body != null && new String(body, Util.UTF_8).contains(FailFastFilter.SERVER_IS_BUSY_NOW)) {
            // A null retry-after date leaves the wait before the next attempt to the Feign
            // retryer.
            return new RetryableException(FailFastFilter.SERVER_IS_BUSY_NOW + " executing " + methodKey,
                    new RejectedExecutionException(FailFastFilter.SERVER_IS_BUSY_NOW), null);
        }
        // the body is read once, so the default decoder gets a copy that still holds it
        return defaultDecoder.decode(methodKey,
                Response.create(response.status(), response.reason(), response.headers(), body));
    }
}
