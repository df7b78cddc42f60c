/*
 * Reports an exception through the Cat client if its class can be loaded, and otherwise only logs
 * a warning. Whether the class exists is checked once, in the static initializer, and stored in a
 * constant, so each later call only reads a field.
 */
package cn.com.talrevex.boot.cat;

import com.dianping.cat.Cat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cat监控工具类
 */
public class CatTools {

    private CatTools() {
    }

    /**
     * 引入了Cat时通过Cat上报异常，否则只打印告警日志
     *
     * @param e 要上报的异常
     */
    public static void log(Exception e) {
        if (isCatClassExists()) {
            Cat.logError(e);
        } else {
            logger.warn("Cat is not importted, will not logError");
        }
    }

    public static boolean isCatClassExists() {
        return IS_CAT_CLASS_EXISTS;
    }

    private static final Logger logger = LoggerFactory.getLogger(CatTools.class);
    private static final boolean IS_CAT_CLASS_EXISTS;

    static {
        boolean isCatClassExists = true;
        try {
            // Loading by name only detects whether the class exists; only ClassNotFoundException
            // turns the flag off.
            Class.forName("com.dianping.cat.Cat");
        } catch (ClassNotFoundException e) {
            isCatClassExists = false;
        }
        IS_CAT_CLASS_EXISTS = isCatClassExists;
    }
}
