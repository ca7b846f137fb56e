/*
 * A servlet filter that passes each request to a shared CAS SAML 1.1 ticket validation filter.
 * Requests marked with the attribute skipPrivateFilters bypass validation and continue down the
 * chain.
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

import org.jasig.cas.client.validation.Saml11TicketValidationFilter;

/**
 * This class is used to do as a Saml11TicketValidationFilter delegator.
 * 
 *
 */
public class Saml11TicketValidationFilterWrapper implements Filter {
    /**
     * This delegate is static, so all instances share it. Every init and destroy call reaches the
     * same validation filter.
     */
    private static Saml11TicketValidationFilter delegator =
            new Saml11TicketValidationFilter();

    @Override
    public void init(FilterConfig filterconfig) throws ServletException {
        delegator.init(filterconfig);
    }

    @Override
    public void doFilter(ServletRequest servletrequest,
            ServletResponse servletresponse, FilterChain filterchain)
            throws IOException, ServletException {
        HttpServletRequest hsreq = (HttpServletRequest) servletrequest;
        // Any non-null attribute value counts as the marker, and the request then continues with
        // no ticket validation.
        if (hsreq.getAttribute("skipPrivateFilters") != null) {
            filterchain.doFilter(servletrequest, servletresponse);
            return;
        }
        delegator.doFilter(servletrequest, servletresponse, filterchain);
    }

    @Override
    public void destroy() {
        delegator.destroy();
    }

}
