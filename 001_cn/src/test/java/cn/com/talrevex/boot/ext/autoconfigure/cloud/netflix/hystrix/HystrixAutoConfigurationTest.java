package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.hystrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThat;
import static org.hamcrest.Matchers.startsWith;

import cn.com.talrevex.boot.ext.autoconfigure.core.rpc.RpcContext;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;

import org.junit.Test;

public class HystrixAutoConfigurationTest {

    static class TracedContext extends RpcContext {
        String traceId;
    }

    @Test
    public void commandThreadSeesCallersContext() {
        new HystrixAutoConfiguration().getHystrixConcurrencyStrategy();
        TransmittableThreadLocal<String> user = new TransmittableThreadLocal<>();
        user.set("alice");
        TracedContext callerContext = new TracedContext();
        callerContext.traceId = "t-1";
        RpcContext.setContext(callerContext);

        Object[] seen = new HystrixCommand<Object[]>(HystrixCommandGroupKey.Factory.asKey("context-test")) {
            @Override
            protected Object[] run() {
                return new Object[]{Thread.currentThread().getName(), user.get(), RpcContext.getContext()};
            }
        }.execute();

        assertThat((String) seen[0], startsWith("hystrix-context-test"));
        assertEquals("alice", seen[1]);
        assertNotSame(callerContext, seen[2]);
        assertEquals("t-1", ((TracedContext) seen[2]).traceId);
        RpcContext.removeContext();
    }
}
