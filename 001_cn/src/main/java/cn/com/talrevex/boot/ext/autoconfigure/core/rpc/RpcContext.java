/*
 * Keeps one RpcContext per thread in a ThreadLocal: getContext makes a fresh one on a thread's
 * first use or after removeContext. clone gives the copy handed to another thread.
 */
package cn.com.talrevex.boot.ext.autoconfigure.core.rpc;

/**
 * rpc 上下文, 每个线程一个. 进入 Hystrix 线程池时以克隆传递.
 */
public class RpcContext implements Cloneable {

    private static final ThreadLocal<RpcContext> LOCAL = ThreadLocal.withInitial(RpcContext::new);

    /**
     * 当前线程的上下文, 首次使用时创建.
     */
    public static RpcContext getContext() {
        return LOCAL.get();
    }

    public static void setContext(RpcContext context) {
        // Storing null is allowed, and getContext then returns null rather than a new context.
        LOCAL.set(context);
    }

    public static void removeContext() {
        LOCAL.remove();
    }

    @Override
    public RpcContext clone() {
        try {
            return (RpcContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
