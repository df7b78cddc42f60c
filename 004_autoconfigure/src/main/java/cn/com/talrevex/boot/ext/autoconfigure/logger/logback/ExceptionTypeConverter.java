/*
 * Outputs the class name of the logged event's throwable, or an empty string when the event
 * carries none.
 */
package cn.com.talrevex.boot.ext.autoconfigure.logger.logback;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

public class ExceptionTypeConverter extends ClassicConverter {

    @Override
    public String convert(ILoggingEvent event) {
        if (event.getThrowableProxy() == null) {
            return "";
        }
        return event.getThrowableProxy().getClassName();
    }
}
