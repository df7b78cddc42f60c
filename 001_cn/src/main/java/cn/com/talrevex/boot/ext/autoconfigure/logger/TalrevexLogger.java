/*
 * Static logging front end with four levels, debug, info, warn and error, each offering the same
 * ten overloads. Every overload ends in one PrintLogger.log(message, level, keyword, throwable)
 * call, with the level passed as a lowercase string. Overloads taking a format and varargs first
 * render SLF4J "{}" placeholders through MessageFormatter, then pass the resulting text on.
 * Missing parts are passed as an empty string for the message or keyword and null for the
 * throwable. The class keeps no state, so calls need no order or setup.
 */
package cn.com.talrevex.boot.ext.autoconfigure.logger;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * 日志打印工具类
 */
public class TalrevexLogger {

    /**
     * Plain-message overload: no keyword and no throwable are forwarded.
     */
    public static void debug(String msg) {
        PrintLogger.log(msg, "debug", "", null);
    }

    /**
     * Placeholders are filled left to right, so debug("a={} b={}", 1, 2) produces "a=1 b=2". Java
     * prefers the non-varargs debug(String, String) when exactly two strings are passed, so
     * debug("a={}", "x") logs "a={}" with keyword "x" rather than formatting.
     */
    public static void debug(String format, Object ... objects) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, objects);
        String message = ft.getMessage();
        PrintLogger.log(message, "debug", "", null);
    }

    /**
     * Throwable-only overload: the message slot receives an empty string.
     */
    public static void debug(Throwable e) {
        PrintLogger.log("", "debug", "", e);
    }

    /**
     * The keyword travels as its own argument and is never merged into msg here.
     */
    public static void debug(String msg, String keyword) {
        PrintLogger.log(msg, "debug", keyword, null);
    }

    /**
     * When a string follows the format, Java treats this signature as more specific than
     * debug(String, Object...). So debug("id {}", "k", 7) uses "k" as the keyword and logs "id 7";
     * to format with a leading string argument, pass it after an explicit keyword.
     */
    public static void debug(String format, String keyword, Object ... objects) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, objects);
        String message = ft.getMessage();
        PrintLogger.log(message, "debug", keyword, null);
    }

    public static void debug(String msg, Throwable e) {
        PrintLogger.log(msg, "debug", "", e);
    }

    /**
     * The throwable is taken from its own parameter, separate from the varargs that fill the
     * placeholders.
     */
    public static void debug(String format, Throwable e, Object ... objects) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, objects);
        String message = ft.getMessage();
        PrintLogger.log(message, "debug", "", e);
    }

    public static void debug(Throwable e, String keyword) {
        PrintLogger.log("", "debug", keyword, e);
    }

    public static void debug(String msg, String keyword, Throwable e) {
        PrintLogger.log(msg, "debug", keyword, e);
    }

    /**
     * This is the fullest form, with format, keyword, throwable and arguments; the other debug
     * overloads forward a subset of these values with defaults.
     */
    public static void debug(String format, String keyword, Throwable e, Object ... objects) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, objects);
        String message = ft.getMessage();
        PrintLogger.log(message, "debug", keyword, e);
    }

    /**
     * The info overloads mirror the debug set one for one and differ only in the "info" level
     * string.
     */
    public static void info(String msg) {
        PrintLogger.log(msg, "info", "", null);
    }

    /**
     * Formatting happens before the level reaches PrintLogger, so the arguments are rendered even
     * if that level ends up not printed.
     */
    public static void info(String format, Object ... objects) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, objects);
        String message = ft.getMessage();
        PrintLogger.log(message, "info", "", null);
    }

    public static void info(Throwable e) {
        PrintLogger.log("", "info", "", e);
    }

    public static void info(String msg, String keyword) {
        PrintLogger.log(msg, "info", keyword, null);
    }

    /**
     * The same overload rule applies: info("user {} id {}", "login", "bob", 7) gives keyword
     * "login" and message "user bob id 7".
     */
    public static void info(String format, String keyword, Object ... objects) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, objects);
        String message = ft.getMessage();
        PrintLogger.log(message, "info", keyword, null);
    }

    public static void info(String msg, Throwable e) {
        PrintLogger.log(msg, "info", "", e);
    }

    public static void info(String format, Throwable e, Object ... objects) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, objects);
        String message = ft.getMessage();
        PrintLogger.log(message, "info", "", e);
    }

    public static void info(Throwable e, String keyword) {
        PrintLogger.log("", "info", keyword, e);
    }

    public static void info(String msg, String keyword, Throwable e) {
        PrintLogger.log(msg, "info", keyword, e);
    }

    public static void info(String format, String keyword, Throwable e, Object ... objects) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, objects);
        String message = ft.getMessage();
        PrintLogger.log(message, "info", keyword, e);
    }

    /**
     * The warn overloads repeat the debug pattern with the "warn" level string.
     */
    public static void warn(String msg) {
        PrintLogger.log(msg, "warn", "", null);
    }

    public static void warn(String format, Object ... objects) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, objects);
        String message = ft.getMessage();
        PrintLogger.log(message, "warn", "", null);
    }

    public static void warn(Throwable e) {
        PrintLogger.log("", "warn", "", e);
    }

    public static void warn(String msg, String keyword) {
        PrintLogger.log(msg, "warn", keyword, null);
    }

    /**
     * The second string is always the keyword, never the first placeholder value.
     */
    public static void warn(String format, String keyword, Object ... objects) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, objects);
        String message = ft.getMessage();
        PrintLogger.log(message, "warn", keyword, null);
    }

    public static void warn(String msg, Throwable e) {
        PrintLogger.log(msg, "warn", "", e);
    }

    public static void warn(String format, Throwable e, Object ... objects) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, objects);
        String message = ft.getMessage();
        PrintLogger.log(message, "warn", "", e);
    }

    public static void warn(Throwable e, String keyword) {
        PrintLogger.log("", "warn", keyword, e);
    }

    public static void warn(String msg, String keyword, Throwable e) {
        PrintLogger.log(msg, "warn", keyword, e);
    }

    /**
     * Any arguments after the throwable fill placeholders only; the throwable argument is not used
     * as one of them.
     */
    public static void warn(String format, String keyword, Throwable e, Object ... objects) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, objects);
        String message = ft.getMessage();
        PrintLogger.log(message, "warn", keyword, e);
    }

    /**
     * The error overloads repeat the same ten signatures with the "error" level string.
     */
    public static void error(String msg) {
        PrintLogger.log(msg, "error", "", null);
    }

    public static void error(String format, Object ... objects) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, objects);
        String message = ft.getMessage();
        PrintLogger.log(message, "error", "", null);
    }

    public static void error(Throwable e) {
        PrintLogger.log("", "error", "", e);
    }

    public static void error(String msg, String keyword) {
        PrintLogger.log(msg, "error", keyword, null);
    }

    /**
     * The call shape matches the info and warn keyword-format variants, so changes to the
     * parameters must stay the same in all four levels.
     */
    public static void error(String format, String keyword, Object ... objects) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, objects);
        String message = ft.getMessage();
        PrintLogger.log(message, "error", keyword, null);
    }

    public static void error(String msg, Throwable e) {
        PrintLogger.log(msg, "error", "", e);
    }

    public static void error(String format, Throwable e, Object ... objects) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, objects);
        String message = ft.getMessage();
        PrintLogger.log(message, "error", "", e);
    }

    public static void error(Throwable e, String keyword) {
        PrintLogger.log("", "error", keyword, e);
    }

    public static void error(String msg, String keyword, Throwable e) {
        PrintLogger.log(msg, "error", keyword, e);
    }

    /**
     * Complete error form: the message is formatted first, then keyword and throwable are
     * forwarded unchanged.
     */
    public static void error(String format, String keyword, Throwable e, Object ... objects) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, objects);
        String message = ft.getMessage();
        PrintLogger.log(message, "error", keyword, e);
    }
}
