/*
 * Builds a log record as an ordered map and writes it with fastjson as one line on standard
 * output. Nothing is built when the chosen SLF4J logger has that level off. The instance method
 * prints through the logger named in the constructor. The static method takes the logger named
 * after the calling class, found on the stack.
 */
package cn.com.talrevex.boot.ext.autoconfigure.logger;

import com.alibaba.fastjson.JSON;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 以一行 JSON 把日志打印到标准输出, 只打印所用 SLF4J logger 开启的级别.
 */
public class PrintLogger {

    private final Logger logger;

    public PrintLogger(String name) {
        this.logger = LoggerFactory.getLogger(name);
    }

    public Logger getLoggerInstance() {
        return logger;
    }

    public void log(String msg, String level, Throwable t) {
        print(logger, msg, level, null, t);
    }

    /**
     * 用调用 TalrevexLogger 的类的 logger 打印.
     */
    public static void log(String msg, String level, String keyword, Throwable e) {
        print(LoggerFactory.getLogger(callerClassName()), msg, level, keyword, e);
    }

    private static String callerClassName() {
        // The new Throwable's stack starts in this method, so frames of PrintLogger and
        // TalrevexLogger are passed over and the first other class is taken as the caller.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String className = element.getClassName();
            if (!className.equals(PrintLogger.class.getName()) && !className.equals(TalrevexLogger.class.getName())) {
                return className;
            }
        }
        // Reached only when every frame belongs to one of those two classes.
        return TalrevexLogger.class.getName();
    }

    private static boolean isEnabled(Logger logger, String level) {
        // Level names match only in lower case; any other text, such as "ERROR" or "fatal", is
        // checked as error.
        switch (level) {
            case "trace":
                return logger.isTraceEnabled();
            case "debug":
                return logger.isDebugEnabled();
            case "info":
                return logger.isInfoEnabled();
            case "warn":
                return logger.isWarnEnabled();
            default:
                return logger.isErrorEnabled();
        }
    }

    private static void print(Logger logger, String msg, String level, String keyword, Throwable t) {
        if (!isEnabled(logger, level)) {
            return;
        }
        // LinkedHashMap keeps insertion order, so time, level, logger and message always lead the
        // JSON line.
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        line.put("level", level.toUpperCase());
        line.put("logger", logger.getName());
        line.put("message", msg);
        // The keyword key appears only for a non-empty keyword, and the instance log method always
        // passes null.
        if (StringUtils.isNotEmpty(keyword)) {
            line.put("keyword", keyword);
        }
        if (t != null) {
            // The whole stack trace becomes one string value; JSON escapes its newlines, so the
            // output stays on one line.
            StringWriter stackTrace = new StringWriter();
            t.printStackTrace(new PrintWriter(stackTrace));
            line.put("exceptionClass", t.getClass().getName());
            line.put("exceptionMessage", t.getMessage());
            line.put("stackTrace", stackTrace.toString());
        }
        System.out.println(JSON.toJSONString(line));
    }
}
