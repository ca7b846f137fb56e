/*
 * Wraps the CAS client AuthenticationFilter and forwards init, doFilter and destroy to it.
 * Requests that carry the skipPrivateFilters attribute, or whose servlet path starts with
 * "/webhdfs", skip authentication and go straight down the chain.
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.authentication.AuthenticationFilter;

public class Cas20AuthenticationFilterWrapper implements Filter {

    private static final Log LOG = LogFactory.getLog(Cas20AuthenticationFilterWrapper.class);

    /**
     * Each wrapper owns one delegate, which init must configure before doFilter can forward to it.
     */
    private final AuthenticationFilter delegator = new AuthenticationFilter();

    @Override
    public void init(FilterConfig filterconfig) throws ServletException {
        LOG.info("init Cas20AuthenticationFilterWrapper");
        delegator.init(filterconfig);
    }

    @Override
    public void doFilter(ServletRequest servletrequest, ServletResponse servletresponse, FilterChain filterchain)
            throws IOException, ServletException {
        HttpServletRequest hsReq = (HttpServletRequest) servletrequest;
        // Requests marked to skip private filters and WebHdfs requests bypass CAS authentication.
        if ((hsReq.getAttribute("skipPrivateFilters") != null) 
                || StringUtils.startsWith(hsReq.getServletPath(), "/webhdfs")) {
            // The bypass passes the original request and response on untouched.
            filterchain.doFilter(servletrequest, servletresponse);
        } else {
            // The CAS filter decides from here, and it may redirect to the configured login URL
            // instead of continuing the chain.
            delegator.doFilter(servletrequest, servletresponse, filterchain);
        }
    }

    @Override
    public void destroy() {
        delegator.destroy();
    }
}
