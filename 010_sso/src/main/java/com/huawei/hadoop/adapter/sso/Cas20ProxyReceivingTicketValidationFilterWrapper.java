/*
 * Wraps the CAS 2.0 proxy-receiving ticket validation filter. Requests that carry the
 * skipPrivateFilters attribute pass through without validation, and all other requests go to the
 * delegate. A flag makes repeated init calls configure the delegate only once per wrapper. destroy
 * clears that flag, so a later init configures the delegate again.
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
import org.jasig.cas.client.validation.Cas20ProxyReceivingTicketValidationFilter;

public class Cas20ProxyReceivingTicketValidationFilterWrapper implements Filter {

    private static final Log LOG = LogFactory.getLog(Cas20ProxyReceivingTicketValidationFilterWrapper.class);

    private final Cas20ProxyReceivingTicketValidationFilter delegator =
            new Cas20ProxyReceivingTicketValidationFilter();

    /**
     * Read and written inside the synchronized block in init, and reset by destroy.
     */
    private volatile boolean isInit = false;

    @Override
    public void init(FilterConfig filterconfig) throws ServletException {
        LOG.info("init Cas20ProxyReceivingTicketValidationFilterWrapper");
        // Under the lock, a sequence of init, init configures the delegate once, while init,
        // destroy, init configures it twice.
        synchronized (this) {
            if (!isInit) {
                LOG.info("init Cas20ProxyReceivingTicketValidationFilter: " + this);
                delegator.init(filterconfig);
                isInit = true;
            }
        }
    }

    @Override
    public void doFilter(ServletRequest servletrequest, ServletResponse servletresponse, FilterChain filterchain)
            throws IOException, ServletException {
        HttpServletRequest hsreq = (HttpServletRequest) servletrequest;

        // Requests marked to skip private filters bypass ticket validation.
        if (hsreq.getAttribute("skipPrivateFilters") != null) {
            filterchain.doFilter(servletrequest, servletresponse);
        } else {
            // Ticket checking and any redirect are left to the CAS filter.
            delegator.doFilter(servletrequest, servletresponse, filterchain);
        }
    }

    @Override
    public void destroy() {
        delegator.destroy();
        // Cleared after the delegate is destroyed, so the next init starts it again.
        isInit = false;
    }
}
