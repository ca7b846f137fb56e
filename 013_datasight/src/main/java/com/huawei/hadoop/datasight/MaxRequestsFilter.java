/*
 * Limits how many requests run through the rest of the filter chain at once, using a fair
 * semaphore whose permit count init reads from the MaxRequests parameter. Each doFilter call tries
 * to take a permit without waiting. On success it runs the chain and then returns the permit;
 * otherwise it answers 503 at once. init must run before doFilter, because the semaphore is
 * created only there.
 */
package com.huawei.hadoop.datasight;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MaxRequestsFilter implements Filter
{
    private static final Log LOG = LogFactory.getLog(MaxRequestsFilter.class.getName());
    
    /**
     * Shared by all concurrent doFilter calls; the available permits equal the free request slots.
     */
    private Semaphore requestPasses;

    @Override
    public void destroy()
    {
        LOG.info("Destroying MaxRequestsFilter");
    }
    
    public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain) 
            throws IOException,ServletException
    {
        long start = 0;
        if (LOG.isDebugEnabled())
        {
            start = System.currentTimeMillis();
            LOG.debug("Filtering with MaxRequestsFilter, current passes are: "
                      + this.requestPasses.availablePermits());
        }
        // tryAcquire never blocks. With MaxRequests 2 and two requests in flight, a third is
        // refused rather than queued.
        boolean gotPass = requestPasses.tryAcquire();
        try
        {
            if (gotPass)
            {
                LOG.debug("MaxRequestsFilter enter");
                chain.doFilter(req, response);
            }
            else
            {
                LOG.debug("MaxRequestsFilter not enter");
                ((HttpServletResponse)response).sendError(
                        HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            }
        }
        finally
        {
            // The permit is released in finally only when one was taken. A chain that throws still
            // frees its slot, and a refused request never adds one.
            if (gotPass)
            {
                LOG.debug("MaxRequestsFilter release Semaphore");
                requestPasses.release();
            }
        }
        if (LOG.isDebugEnabled())
        {
            LOG.debug("MaxRequestsFilter duration: " 
                    + (System.currentTimeMillis() - start));
        }
    }

    @Override
    public void init(FilterConfig config) throws ServletException
    {
        LOG.info("Creating MaxRequestsFilter");

        // A missing or non-numeric value makes parseInt throw NumberFormatException. Zero or a
        // negative count leaves no permits, so every request gets 503.
        int maxRequests = Integer.parseInt(
                config.getInitParameter("MaxRequests"));
        requestPasses = new Semaphore(maxRequests, true);
    }
}
