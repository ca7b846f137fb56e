/*
 * Lets anonymous requests reach the instrumentation servlets under a configured static user. The
 * user name comes from the filter's init parameter. Each request without a remote user whose
 * servlet path starts with one of the listed paths is forwarded down the chain as the request
 * SSOUtils builds for that user. Every other request passes through unchanged.
 */
package com.huawei.hadoop.adapter.sso;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * With hadoop.security.instrumentation.requires.admin on, the instrumentation servlets (/jmx,
 * /conf, /stacks, /logLevel) need a user: a request to them that has none is passed on as the
 * static user (user.name=staticuser).
 */
public class HadoopRequireAdminFilter implements Filter {
    /**
     * The init-parameter name that holds the static user's name.
     */
    public static final String STATIC_USER = "staticuser";

    /**
     * Matched as prefixes of the servlet path, not as exact paths.
     */
    private static final String[] ADMIN_PATHS = {"/jmx", "/conf", "/stacks", "/logLevel"};

    private String staticUser;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // An absent parameter leaves this null, which makes doFilter pass every request through
        // unchanged.
        staticUser = filterConfig.getInitParameter(STATIC_USER);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest hsreq = (HttpServletRequest) request;
        // Passes the request through unchanged if no static user is set, a user is already
        // authenticated, or the path is not an admin path.
        if (StringUtils.isBlank(staticUser) || hsreq.getRemoteUser() != null
                || !StringUtils.startsWithAny(hsreq.getServletPath(), ADMIN_PATHS)) {
            chain.doFilter(request, response);
            return;
        }
        chain.doFilter(SSOUtils.getRequestWithStaticUser(hsreq, staticUser), response);
    }

    @Override
    public void destroy() {
    }
}
