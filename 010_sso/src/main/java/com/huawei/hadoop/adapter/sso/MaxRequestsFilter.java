/*
 * Caps how many requests run through the rest of the filter chain at once, using a fair counting
 * semaphore sized from the MaxRequests init parameter. init must run before doFilter, because the
 * semaphore is created there. A request that finds no free permit is not queued but answered at
 * once with 503. A permit that was taken is handed back in a finally block, whether the chain
 * returns or throws.
 */
package com.huawei.hadoop.adapter.sso;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MaxRequestsFilter implements Filter {

  private static final Log LOG = LogFactory.getLog(MaxRequestsFilter.class.getName());

  private Semaphore requestPasses;

  private volatile boolean isInit = false;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    LOG.info("Creating MaxRequestsFilter");
    // The lock and the isInit flag make repeated init calls build the semaphore only once. A
    // missing or non-numeric MaxRequests makes parseInt throw NumberFormatException.
    synchronized (this) {
      if (!isInit) {
        LOG.info("init MaxRequestsFilter: " + this);
        int maxRequests = Integer.parseInt(filterConfig.getInitParameter("MaxRequests"));
        this.requestPasses = new Semaphore(maxRequests, true);
        this.isInit = true;
      }
    }
  }

  @Override
  public void destroy() {
    LOG.info("Destroying MaxRequestsFilter");
    // Clearing the flag lets a later init call build a new semaphore.
    isInit = false;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    long start = 0;
    if (LOG.isDebugEnabled()) {
      SSOUtils.logRequestMsg((HttpServletRequest) request);
      start = System.currentTimeMillis();
    }
    // tryAcquire never waits: with MaxRequests = 2 and two requests in flight, a third gets false
    // at once and is rejected.
    boolean gotPass = requestPasses.tryAcquire();
    try {
      if (gotPass) {
        LOG.debug("MaxRequestsFilter enter");
        chain.doFilter(request, response);
      } else {
        LOG.info("MaxRequestsFilter not enter");
        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      }
    } finally {
      // Only a request that got a permit releases one, so the count of permits stays at
      // MaxRequests.
      if (gotPass) {
        LOG.debug("MaxRequestsFilter release Semaphore");
        requestPasses.release();
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("MaxRequestsFilter duration: " + (System.currentTimeMillis() - start) + " ms");
    }
  }

}
