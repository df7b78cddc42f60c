/*
 * Servlet filter that times each request around the rest of the chain. In a finally block it logs
 * one line per request, whether the chain returned or threw. init and destroy hold no state.
 */
package cn.com.talrevex.boot.ext.autoconfigure.accesslog;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 访问日志: 每个请求处理完后向 talrevexAccessLog 写一行, 含方法、URI（带查询串）、响应状态、耗时毫秒数和客户端地址.
 */
public class AccessLogFilter implements Filter {

    /**
     * A fixed logger name lets logging configuration and tests attach appenders to access lines
     * alone.
     */
    private static final Logger accessLogger = LoggerFactory.getLogger("talrevexAccessLog");

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        long start = System.currentTimeMillis();
        // the container answers 500 to an exception only after this filter
        boolean failed = true;
        try {
            chain.doFilter(request, response);
            failed = false;
        } finally {
            String query = request.getQueryString();
            // Example: GET /hello?x=1 answered in 12 ms logs 'GET /hello?x=1 200 12ms' followed by
            // the client address. Without a query string the URI is logged bare, with no trailing
            // '?'.
            accessLogger.info("{} {} {} {}ms {}", request.getMethod(),
                    query == null ? request.getRequestURI() : request.getRequestURI() + "?" + query,
                    failed ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : response.getStatus(),
                    System.currentTimeMillis() - start, request.getRemoteAddr());
        }
    }

    @Override
    public void destroy() {
    }
}
