/*
 * Rejects a request up front with RejectedExecutionException when it is being handled on a thread
 * whose name starts with HttpFailFastThread; requests on any other thread pass straight through
 * the chain.
 */
package cn.com.talrevex.boot.ext.autoconfigure.web;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class FailFastFilter implements Filter {
	public static final String SERVER_IS_BUSY_NOW = "server is busy now";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// The thread name is the only signal here; nothing in the request itself is examined.
		if (Thread.currentThread().getName().startsWith("HttpFailFastThread")) {
			throw new RejectedExecutionException(SERVER_IS_BUSY_NOW);
		}

		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
	}
}
