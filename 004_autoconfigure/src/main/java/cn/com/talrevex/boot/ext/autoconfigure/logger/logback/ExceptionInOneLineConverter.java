/*
 * Renders the extended stack trace on one line by replacing each line break, and any tab right
 * after it, with SEPARATOR; a null result passes through unchanged.
 */
package cn.com.talrevex.boot.ext.autoconfigure.logger.logback;

import ch.qos.logback.classic.pattern.ExtendedThrowableProxyConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;

public class ExceptionInOneLineConverter extends ExtendedThrowableProxyConverter {
	protected static final String SEPARATOR = "\\\\n\\\\t";

	@Override
	public String convert(ILoggingEvent event) {
		String stackTrace = super.convert(event);
		if (stackTrace != null) {
			// Breaks followed by a tab are replaced first, so the tab does not stay behind after
			// the separator.
			stackTrace = stackTrace.replaceAll(CoreConstants.LINE_SEPARATOR + '\t', SEPARATOR);
			stackTrace = stackTrace.replaceAll(CoreConstants.LINE_SEPARATOR, SEPARATOR);
		}
		return stackTrace;
	}

}
