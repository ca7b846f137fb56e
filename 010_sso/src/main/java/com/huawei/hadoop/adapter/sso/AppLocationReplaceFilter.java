/*
 * Rewrites redirect Location headers for application-proxy and container-log requests so that
 * job-history links point at the host and port read from jhs-info.xml. init starts a single-thread
 * scheduler that reloads jhs.ip and jhs.port at once and then every 20 seconds. doFilter reads
 * those two volatile fields on each request and wraps the response only when both are loaded.
 * destroy stops the scheduler.
 */
package com.huawei.hadoop.adapter.sso;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppLocationReplaceFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(AppLocationReplaceFilter.class);

    /**
     * Classpath resource name that Configuration.addResource resolves on each reload.
     */
    public static final String JHS_INFO_FILE = "jhs-info.xml";

    public static final String JHS_IP_KEY = "jhs.ip";

    public static final String JHS_PORT_KEY = "jhs.port";

    public static final String LOCATION = "Location";

    /**
     * Seconds between the end of one reload and the start of the next, since the task runs with
     * scheduleWithFixedDelay.
     */
    public static final long REFRESH_INTERVAL_S = 20;

    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Volatile because the scheduler thread writes it and request threads read it; null keeps
     * rewriting off.
     */
    private volatile String jhsIp;

    /**
     * -1 means no port is loaded yet, and the check in doFilter then skips wrapping.
     */
    private volatile int jhsPort = -1;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // The false argument loads no default resources, so only keys from
                    // jhs-info.xml are seen.
                    Configuration conf = new Configuration(false);
                    conf.addResource(JHS_INFO_FILE);
                    // A missing key yields null, which turns rewriting off until a later reload
                    // finds the key.
                    jhsIp = conf.get(JHS_IP_KEY);
                    // A non-numeric port throws NumberFormatException, which is caught below after
                    // jhsIp has already been updated.
                    jhsPort = conf.getInt(JHS_PORT_KEY, -1);

                    LOG.debug("Get MR address: jhsIp={}, jhsPort={}", jhsIp, jhsPort);
                } catch (RuntimeException e) {
                    LOG.warn("Failed to read {}", JHS_INFO_FILE, e);
                }
            }
        };
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The load runs on the scheduler thread, so requests that arrive before it finishes pass
        // through unwrapped.
        scheduledExecutorService.scheduleWithFixedDelay(runnable, 0,
                REFRESH_INTERVAL_S, TimeUnit.SECONDS);
    }

    @Override
    public void destroy() {
        if (scheduledExecutorService != null) {
            // Interrupts a reload that is running and cancels all future runs.
            scheduledExecutorService.shutdownNow();
        }
        LOG.info("Destroying");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest hreq = (HttpServletRequest) request;
        String requestURI = hreq.getRequestURI();

        // For example, "/proxy/application_1_0001/x" and "/node/containerlogs/c1" qualify, but
        // "/ws/v1/node/containerlogs" does not.
        if (jhsIp != null && jhsPort >= 0 && 
            (StringUtils.startsWith(requestURI, "/proxy/application_")
              || (!StringUtils.contains(requestURI, "/ws/v1/node") && 
                  StringUtils.contains(requestURI, "/containerlogs")))) {
            ServletResponse responseWrapper = new HttpServletResponseWrapper(
                    (HttpServletResponse) response) {
                // Only Location values set through setHeader are checked, and only those naming a
                // job-history job page or a job-history container log.
                public void setHeader(String name, String value) {
                    if (StringUtils.equals(name, LOCATION) &&
                        (StringUtils.contains(value, "/jobhistory/job/job_") ||
                        (StringUtils.contains(value, "/jobhistory/logs") &&
                         StringUtils.contains(value, "/container_")))) {
                        URI uri;
                        try {
                            uri = new URI(value);
                            // A URI already pointing at the configured host and port is passed on
                            // unchanged.
                            if (StringUtils.equals(uri.getHost(), jhsIp) && uri.getPort() == jhsPort) {
                                // do nothing
                            } else {
                                URI newURI = new URI(uri.getScheme(), uri.getUserInfo(), jhsIp, jhsPort,
                                        uri.getPath(), uri.getQuery(), uri.getFragment());
                                value = newURI.toString();
                                LOG.debug("Modify header: {} to {}", uri, newURI);
                            }
                        } catch (URISyntaxException e) {
                            // An unparseable value is logged and still forwarded unchanged by the
                            // call below.
                            LOG.warn("Failed to parse URI: {}", value, e);
                        }
                    }
                    // Every header, rewritten or not, reaches the wrapped response.
                    super.setHeader(name, value);
                }
            };
            chain.doFilter(request, responseWrapper);
        } else {
            chain.doFilter(request, response);
        }
    }

}
