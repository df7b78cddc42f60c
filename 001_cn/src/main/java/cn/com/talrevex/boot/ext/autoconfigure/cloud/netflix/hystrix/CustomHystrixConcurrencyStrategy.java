/*
 * Hystrix concurrency strategy that makes the caller's RPC context and TransmittableThreadLocal
 * values (through TtlCallable) visible on Hystrix pool threads. Each callable is wrapped on the
 * submitting thread, which clones the current context. When the task runs, the clone is installed,
 * the task runs, and the context is removed afterwards.
 */
package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.hystrix;

import cn.com.talrevex.boot.ext.autoconfigure.core.rpc.RpcContext;

import com.alibaba.ttl.TtlCallable;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;

import java.util.concurrent.Callable;

/**
 * 项目名称：boot-ext
 * 自定义HystrixConcurrencyStrategy，在进入线程池的时候进行rpc上下文传递
 */
public class CustomHystrixConcurrencyStrategy extends HystrixConcurrencyStrategy {

    public <T> Callable<T> wrapCallable(Callable<T> callable) {
        return new CallableWrapper(TtlCallable.get(callable));
    }

    /**
     * 装饰器，在这里保存线程上下文变量
     */
    private static class CallableWrapper implements Callable {

        private Callable callable;

        public CallableWrapper (Callable callable) {
            this.callable = callable;
        }

        /**
         * The field initializer runs during construction on the submitting thread, so the snapshot
         * is the caller's context at wrap time; removal in finally keeps it from leaking into the
         * next task on a reused pool thread.
         */
        private RpcContext rpcContext = RpcContext.getContext().clone();

        @Override
        public Object call() throws Exception {
            RpcContext.setContext(rpcContext);
            try {
                return callable.call();
            } finally {
                RpcContext.removeContext();
            }
        }
    }

}
