/*
 * A servlet filter that passes each request to a shared CAS SAML 1.1 authentication filter. If the
 * request carries the attribute skipPrivateFilters, the request instead goes straight down the
 * chain. init and destroy are forwarded to the same delegate, so its lifecycle follows this
 * wrapper's.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.authentication.Saml11AuthenticationFilter;

/**
 * Saml11AuthenticationFilter wrapper.
 *
 */
public class Saml11AuthenticationFilterWrapper implements Filter {
    private static final Log LOG =
            LogFactory.getLog(Saml11AuthenticationFilterWrapper.class
                    .getName());

    /**
     * The delegate is static, so every instance of this wrapper shares one CAS filter. Each init
     * call hands its FilterConfig to that same object, and destroy on any instance reaches it for
     * all.
     */
    private static Saml11AuthenticationFilter delegator =
            new Saml11AuthenticationFilter();

    @Override
    public void init(FilterConfig filterconfig) throws ServletException {
        delegator.init(filterconfig);
    }

    @Override
    public void doFilter(ServletRequest servletrequest,
            ServletResponse servletresponse, FilterChain filterchain)
            throws IOException, ServletException {
        // A request that is not an HttpServletRequest fails here with ClassCastException.
        HttpServletRequest hsReq = (HttpServletRequest) servletrequest;

        if (LOG.isDebugEnabled()) {
            LOG.debug("Saml11AuthenticationFilterWrapper: RequestURI="
                    + hsReq.getRequestURI());
        }
        // Only the attribute's presence is checked: any non-null value, even false, skips
        // authentication for this request.
        if (hsReq.getAttribute("skipPrivateFilters") != null) {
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
