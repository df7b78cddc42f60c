package cn.com.talrevex.boot.ext.autoconfigure.perftest;

import com.alibaba.ttl.TransmittableThreadLocal;

public class PerfTestAutoConfiguration {

    public static class TransmittableThreadLocalHolder{
        /**
         * Value passes to tasks run through TTL-wrapped pools; unset reads null.
         */
        public static final TransmittableThreadLocal<Boolean> threadLocal2PressureTest = new TransmittableThreadLocal<>();
    }
}
