/*
 * Fans each SLF4J log call out to two sinks: a logger from LoggerFactory, and a PrintLogger that
 * receives the finished message text, a lowercase level word and any throwable. Templated calls
 * are formatted once with SLF4J's MessageFormatter, so both sinks get the same text and exception.
 * The String constructor sets logName, and its presence decides whether getName and the level
 * checks consult the LoggerFactory logger or the PrintLogger's own instance. Marker-based methods
 * log nothing, and the marker-based level checks always return false.
 */
package cn.com.talrevex.boot.ext.autoconfigure.logger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

public class JsonLoggerImpl implements Logger {

    /**
     * Named after the class or the given name; every non-marker log method calls it first, before
     * printLogger.
     */
    private Logger originalLogger;

    /**
     * Second sink for every non-marker log call, always given the already formatted message, so it
     * never sees "{}" placeholders.
     */
    private PrintLogger printLogger;

    /**
     * Used only by getName and the no-argument level checks, and only while logName is blank.
     */
    private Logger logger;

    /**
     * Set only by the String constructor when the name is not blank.
     */
    private String logName;

    /**
     * Names both loggers after the class and leaves logName null, so getName and the level checks
     * go to the PrintLogger's instance.
     */
    public JsonLoggerImpl(Class<?> clazz) {
        printLogger = new PrintLogger(clazz.getName());
        this.logger = this.printLogger.getLoggerInstance();
        this.originalLogger =  LoggerFactory.getLogger(clazz.getName());
    }

    /**
     * The fields are assigned only inside this check; with a blank name, the constructor sets none
     * of them.
     */
    public JsonLoggerImpl(String name){
        if(StringUtils.isNotBlank(name)){
            this.logName=name;
            // take the class name from the outermost frame of the current stack
            StackTraceElement[] array= (new Exception()).getStackTrace();
            if(array.length >= 1) {
                // Example: a frame printed as "com.example.app.Main.main(Main.java:12)" is cut at
                // "(" to "com.example.app.Main.main", and cutting at the last dot drops the method
                // name, leaving "com.example.app.Main".
                String element = array[array.length - 1].toString();
                element = element.split("\\(")[0];
                int num = element.lastIndexOf(".");
                String className = element.substring(0, num);
                this.printLogger = new PrintLogger(className);
                this.logger = printLogger.getLoggerInstance();
                // The two sinks can carry different names here: the PrintLogger is named after the
                // outermost frame's class, while this logger takes the name passed in.
                originalLogger =  LoggerFactory.getLogger(name);
            }
        }
    }

    @Override
    public String getName() {
        // Returns the name given to the String constructor, otherwise the name of the
        // PrintLogger's instance.
        return StringUtils.isNotBlank(this.logName) ? logName : logger.getName();
    }

    @Override
    public boolean isTraceEnabled() {
        // When logName is set, the answer comes from the LoggerFactory logger; otherwise it comes
        // from the PrintLogger's instance. The debug, info, warn and error checks below choose the
        // same way.
        return StringUtils.isNotBlank(this.logName) ? originalLogger.isTraceEnabled()  : logger.isTraceEnabled();
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        // Reports disabled for any marker, matching the marker log methods, which discard their
        // message.
        return false;
    }

    @Override
    public boolean isDebugEnabled() {
        return StringUtils.isNotBlank(this.logName) ? originalLogger.isDebugEnabled()  : logger.isDebugEnabled() ;
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return false;
    }

    @Override
    public boolean isInfoEnabled() {
        return StringUtils.isNotBlank(this.logName) ? originalLogger.isInfoEnabled() : logger.isInfoEnabled() ;
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return false;
    }

    @Override
    public boolean isWarnEnabled() {
        return StringUtils.isNotBlank(this.logName) ? originalLogger.isWarnEnabled()  :logger.isWarnEnabled();
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return false;
    }

    @Override
    public boolean isErrorEnabled() {
        return StringUtils.isNotBlank(this.logName) ? originalLogger.isErrorEnabled(): logger.isErrorEnabled() ;
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return false;
    }

    @Override
    public void trace(String msg) {
        // No level check is made here; both sinks are called, and the LoggerFactory logger does
        // its own filtering.
        originalLogger.trace(msg);
        printLogger.log(msg,"trace",null);
    }

    @Override
    public void trace(String format, Object arg) {
        // Example: format "id={}" with arg 7 yields "id=7"; the throwable in the tuple is whatever
        // MessageFormatter split off, otherwise null.
        FormattingTuple tuple = MessageFormatter.format(format,arg);
        originalLogger.trace(tuple.getMessage(),tuple.getThrowable());
        printLogger.log(tuple.getMessage(),"trace",tuple.getThrowable());
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        // Example: "{} of {}" with 3 and 10 becomes "3 of 10" before either sink sees it.
        FormattingTuple tuple = MessageFormatter.format(format,arg1,arg2);
        originalLogger.trace(tuple.getMessage(),tuple.getThrowable());
        printLogger.log(tuple.getMessage(),"trace",tuple.getThrowable());
    }

    @Override
    public void trace(String format, Object... arguments) {
        // Each "{}" takes the next argument in order. Extra arguments are left out of the text,
        // and placeholders with no argument stay as "{}". A trailing Throwable is not formatted:
        // both loggers get it as the exception, as with SLF4J's own loggers.
        FormattingTuple tuple = MessageFormatter.arrayFormat(format,arguments);
        originalLogger.trace(tuple.getMessage(),tuple.getThrowable());
        printLogger.log(tuple.getMessage(),"trace",tuple.getThrowable());
    }

    @Override
    public void trace(String msg, Throwable t) {
        // The message is passed as is, with no placeholder substitution, and the throwable goes to
        // both sinks.
        originalLogger.trace(msg,t);
        printLogger.log(msg,"trace",t);
    }

    /**
     * Empty: the message reaches neither sink. Every marker overload for each level below behaves
     * the same way.
     */
    @Override
    public void trace(Marker marker, String msg) {

    }

    @Override
    public void trace(Marker marker, String format, Object arg) {

    }

    @Override
    public void trace(Marker marker, String format, Object arg1, Object arg2) {

    }

    @Override
    public void trace(Marker marker, String format, Object... arguments) {

    }

    @Override
    public void trace(Marker marker, String msg, Throwable t) {

    }

    @Override
    public void debug(String msg) {
        // Same order as trace: LoggerFactory logger first, then the PrintLogger with level word
        // "debug" and no throwable.
        originalLogger.debug(msg);
        printLogger.log(msg,"debug",null);
    }

    @Override
    public void debug(String format, Object arg) {
        // Formatted once so both sinks receive identical text; the tuple's throwable is forwarded
        // to each.
        FormattingTuple tuple = MessageFormatter.format(format,arg);
        originalLogger.debug(tuple.getMessage(),tuple.getThrowable());
        printLogger.log(tuple.getMessage(),"debug",tuple.getThrowable());
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        FormattingTuple tuple = MessageFormatter.format(format,arg1,arg2);
        originalLogger.debug(tuple.getMessage(),tuple.getThrowable());
        printLogger.log(tuple.getMessage(),"debug",tuple.getThrowable());
    }

    @Override
    public void debug(String format, Object... arguments) {
        FormattingTuple tuple = MessageFormatter.arrayFormat(format,arguments);
        originalLogger.debug(tuple.getMessage(),tuple.getThrowable());
        printLogger.log(tuple.getMessage(),"debug",tuple.getThrowable());
    }

    @Override
    public void debug(String msg, Throwable t) {
        // The message is not scanned for "{}"; only the explicit throwable travels with it.
        originalLogger.debug(msg,t);
        printLogger.log(msg,"debug",t);
    }

    @Override
    public void debug(Marker marker, String msg) {

    }

    @Override
    public void debug(Marker marker, String format, Object arg) {

    }

    @Override
    public void debug(Marker marker, String format, Object arg1, Object arg2) {

    }

    @Override
    public void debug(Marker marker, String format, Object... arguments) {

    }

    @Override
    public void debug(Marker marker, String msg, Throwable t) {

    }

    @Override
    public void info(String msg) {
        // Info follows the same pattern, with the level word "info" handed to the PrintLogger.
        originalLogger.info(msg);
        printLogger.log(msg,"info",null);
    }

    @Override
    public void info(String format, Object arg) {
        FormattingTuple tuple = MessageFormatter.format(format,arg);
        originalLogger.info(tuple.getMessage(),tuple.getThrowable());
        printLogger.log(tuple.getMessage(),"info",tuple.getThrowable());
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        FormattingTuple tuple = MessageFormatter.format(format,arg1,arg2);
        originalLogger.info(tuple.getMessage(),tuple.getThrowable());
        printLogger.log(tuple.getMessage(),"info",tuple.getThrowable());
    }

    @Override
    public void info(String format, Object... arguments) {
        // The varargs form works like trace's; see the comment there on how arguments and a
        // trailing Throwable are handled.
        FormattingTuple tuple = MessageFormatter.arrayFormat(format,arguments);
        originalLogger.info(tuple.getMessage(),tuple.getThrowable());
        printLogger.log(tuple.getMessage(),"info",tuple.getThrowable());
    }

    @Override
    public void info(String msg, Throwable t) {
        originalLogger.info(msg,t);
        printLogger.log(msg,"info",t);
    }

    @Override
    public void info(Marker marker, String msg) {

    }

    @Override
    public void info(Marker marker, String format, Object arg) {

    }

    @Override
    public void info(Marker marker, String format, Object arg1, Object arg2) {

    }

    @Override
    public void info(Marker marker, String format, Object... arguments) {

    }

    @Override
    public void info(Marker marker, String msg, Throwable t) {

    }

    @Override
    public void warn(String msg) {
        // Warn calls reach both sinks regardless of either logger's enabled state; only the
        // LoggerFactory logger is known to filter by level.
        originalLogger.warn(msg);
        printLogger.log(msg,"warn",null);
    }

    @Override
    public void warn(String format, Object arg) {
        FormattingTuple tuple = MessageFormatter.format(format,arg);
        originalLogger.warn(tuple.getMessage(),tuple.getThrowable());
        printLogger.log(tuple.getMessage(),"warn",tuple.getThrowable());
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        FormattingTuple tuple = MessageFormatter.format(format,arg1,arg2);
        originalLogger.warn(tuple.getMessage(),tuple.getThrowable());
        printLogger.log(tuple.getMessage(),"warn",tuple.getThrowable());
    }

    @Override
    public void warn(String format, Object... arguments) {
        // As with the other levels, formatting happens here and not in the sinks, so the
        // PrintLogger gets finished text.
        FormattingTuple tuple = MessageFormatter.arrayFormat(format,arguments);
        originalLogger.warn(tuple.getMessage(),tuple.getThrowable());
        printLogger.log(tuple.getMessage(),"warn",tuple.getThrowable());
    }

    @Override
    public void warn(String msg, Throwable t) {
        originalLogger.warn(msg,t);
        printLogger.log(msg,"warn",t);
    }

    @Override
    public void warn(Marker marker, String msg) {

    }

    @Override
    public void warn(Marker marker, String format, Object arg) {

    }

    @Override
    public void warn(Marker marker, String format, Object arg1, Object arg2) {

    }

    @Override
    public void warn(Marker marker, String format, Object... arguments) {

    }

    @Override
    public void warn(Marker marker, String msg, Throwable t) {

    }

    @Override
    public void error(String msg) {
        // Error follows the same order, first the LoggerFactory logger, then the PrintLogger with
        // level word "error".
        originalLogger.error(msg);
        printLogger.log(msg,"error",null);
    }

    @Override
    public void error(String format, Object arg) {
        FormattingTuple tuple = MessageFormatter.format(format,arg);
        originalLogger.error(tuple.getMessage(),tuple.getThrowable());
        printLogger.log(tuple.getMessage(),"error",tuple.getThrowable());
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        FormattingTuple tuple = MessageFormatter.format(format,arg1,arg2);
        originalLogger.error(tuple.getMessage(),tuple.getThrowable());
        printLogger.log(tuple.getMessage(),"error",tuple.getThrowable());
    }

    @Override
    public void error(String format, Object... arguments) {
        // If the last argument is a Throwable, it arrives as the tuple's throwable for both sinks
        // rather than as message text.
        FormattingTuple tuple = MessageFormatter.arrayFormat(format,arguments);
        originalLogger.error(tuple.getMessage(),tuple.getThrowable());
        printLogger.log(tuple.getMessage(),"error",tuple.getThrowable());
    }

    @Override
    public void error(String msg, Throwable t) {
        // Both sinks receive this exact message and throwable pair, without formatting.
        originalLogger.error(msg,t);
        printLogger.log(msg,"error", t);
    }

    /**
     * Empty like the other marker overloads, so marker-tagged error messages are not recorded by
     * either sink.
     */
    @Override
    public void error(Marker marker, String msg) {

    }

    @Override
    public void error(Marker marker, String format, Object arg) {

    }

    @Override
    public void error(Marker marker, String format, Object arg1, Object arg2) {

    }

    @Override
    public void error(Marker marker, String format, Object... arguments) {

    }

    @Override
    public void error(Marker marker, String msg, Throwable t) {

    }



}
