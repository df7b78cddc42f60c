/*
 * Delegates both lookups straight to SLF4J's LoggerFactory, adding nothing of its own.
 */
package cn.com.talrevex.boot.ext.autoconfigure.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class JsonLoggerFactory {
    public static Logger getLogger(Class<?> key) {
        return LoggerFactory.getLogger(key);
    }

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }
}
