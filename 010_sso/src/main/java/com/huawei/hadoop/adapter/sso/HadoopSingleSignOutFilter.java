package com.huawei.hadoop.adapter.sso;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * CAS single sign-out: a request with a ticket ties the ticket to its session; a logout request
 * from the CAS server destroys the session of the ticket it names and ends there.
 */
public class HadoopSingleSignOutFilter implements Filter {
    private final HadoopSingleSignOutHandler handler = new HadoopSingleSignOutHandler();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest hsreq = (HttpServletRequest) request;
        if (handler.isTokenRequest(hsreq)) {
            handler.recordSession(hsreq);
        } else if (handler.isLogoutRequest(hsreq)) {
            handler.destroySession(hsreq);
            return;
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
