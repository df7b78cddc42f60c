/*
 * Checks that the Hystrix concurrency strategy from HystrixAutoConfiguration carries the caller's
 * TransmittableThreadLocal values and a copy of its RpcContext onto the command's pool thread. It
 * also checks that the pool thread no longer holds that context once the command is done. The test
 * sets both values on the calling thread and runs a one-thread command that reports what it sees.
 * It then submits a plain task to the same pool.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.hystrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThat;
import static org.hamcrest.Matchers.startsWith;

import cn.com.talrevex.boot.ext.autoconfigure.core.rpc.RpcContext;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolMetrics;
import com.netflix.hystrix.HystrixThreadPoolProperties;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

public class HystrixAutoConfigurationTest {

    /**
     * The extra field lets the test tell that the command thread got a copy of the same type,
     * carrying the same trace id, rather than the caller's own instance.
     */
    static class TracedContext extends RpcContext {
        String traceId;
    }

    @Test
    public void commandThreadSeesCallersContext() throws Exception {
        // The returned strategy is not kept. The call is made before any command runs, and the
        // assertions below rely on its effect.
        new HystrixAutoConfiguration().getHystrixConcurrencyStrategy();
        TransmittableThreadLocal<String> user = new TransmittableThreadLocal<>();
        user.set("alice");
        TracedContext callerContext = new TracedContext();
        callerContext.traceId = "t-1";
        RpcContext.setContext(callerContext);

        HystrixCommandGroupKey key = HystrixCommandGroupKey.Factory.asKey("context-test");
        Object[] seen = new HystrixCommand<Object[]>(HystrixCommand.Setter.withGroupKey(key)
                .andThreadPoolPropertiesDefaults(HystrixThreadPoolProperties.Setter().withCoreSize(1))) {
            @Override
            protected Object[] run() {
                return new Object[]{Thread.currentThread().getName(), user.get(), RpcContext.getContext()};
            }
        }.execute();

        assertThat((String) seen[0], startsWith("hystrix-context-test"));
        assertEquals("alice", seen[1]);
        // A different instance with the same trace id means the context was copied, not shared.
        assertNotSame(callerContext, seen[2]);
        assertEquals("t-1", ((TracedContext) seen[2]).traceId);
        RpcContext.removeContext();

        // a task on the same pool thread, outside any command, finds the context cleared
        ThreadPoolExecutor pool = HystrixThreadPoolMetrics.getInstance(HystrixThreadPoolKey.Factory.asKey("context-test")).getThreadPool();
        // execute() can return before the pool thread finishes its work after run(). Polling every
        // 10 ms, for up to 2000 ms, lets that work end before the check.
        for (long deadline = System.currentTimeMillis() + 2000; pool.getActiveCount() > 0 && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(10);
        }
        Object left = pool.submit(RpcContext::getContext).get();
        // Only the type is checked: the pool thread may hold some other context, but not the
        // caller's TracedContext.
        assertFalse(left instanceof TracedContext);
    }
}
