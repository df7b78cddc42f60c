/*
 * Serializable holder; only successResult sets its flag and value.
 */
package cn.com.talrevex.wolf.dubbo;

import java.io.Serializable;

/**
 * Stand-in for the maker's library: the result of a Dubbo call.
 */
public class DubboResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private T result;

    public static <T> DubboResult<T> successResult(T result) {
        DubboResult<T> dubboResult = new DubboResult<>();
        dubboResult.success = true;
        dubboResult.result = result;
        return dubboResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getResult() {
        return result;
    }
}
