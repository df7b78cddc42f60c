/*
 * A Dubbo filter that carries a pressure-test flag across remote calls. On the calling side, a
 * true thread-local flag is copied into the attachment "isPressureTestMode". On the serving side,
 * that attachment is read back into the same thread-local before the call, and the thread-local is
 * cleared afterwards.
 */
package cn.com.talrevex.boot.ext.autoconfigure.test;

import cn.com.talrevex.boot.ext.autoconfigure.perftest.PerfTestAutoConfiguration;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * Active in both consumer and provider groups, so one instance handles both ends of the hand-off.
 */
@Activate(group = {"consumer", "provider"}, order = 0)
public class DubboPressureTestFilter implements Filter {
    private static final String IS_PRESSURE_TEST_MODE = "isPressureTestMode";

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        RpcContext context = RpcContext.getContext();
        Boolean isTestMode = PerfTestAutoConfiguration.TransmittableThreadLocalHolder.threadLocal2PressureTest.get();
        if (context.isConsumerSide()) {
            // The null check is needed because the thread-local may never have been set, and
            // unboxing null would throw.
            if (isTestMode != null && isTestMode) {
                context.setAttachment(IS_PRESSURE_TEST_MODE, "true");
            }
        } else {
            String val = context.getAttachment(IS_PRESSURE_TEST_MODE);
            // Only the exact string "true" sets the flag, and a missing attachment compares as not
            // equal.
            if ("true".equals(val)) {
                PerfTestAutoConfiguration.TransmittableThreadLocalHolder.threadLocal2PressureTest.set(true);
            }
        }

        Result result = null;
        try {
            result = invoker.invoke(invocation);
        } finally {
            // Runs in finally so a pooled provider thread drops the flag even when the call fails.
            // The consumer's flag is left as the caller set it.
            if (context.isProviderSide()) {
                PerfTestAutoConfiguration.TransmittableThreadLocalHolder.threadLocal2PressureTest.remove();
            }
        }
        return result;
    }
}
