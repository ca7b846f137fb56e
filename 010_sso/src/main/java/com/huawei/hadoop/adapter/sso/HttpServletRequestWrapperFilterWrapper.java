/*
 * Wraps the CAS request-wrapper filter with session bookkeeping and login auditing before handing
 * each request to it. For every request it reads the principal name from the CAS assertion. If a
 * session exists and HadoopSessionManager also knows that session id, it writes a login audit line
 * when addLoginSession accepts the id, then stamps user, time, IP and service name on the managed
 * session. Requests flagged skipPrivateFilters skip the delegate. Requests to /conf, /stacks or
 * /jmx from a named user are rebuilt through SSOUtils before delegation.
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
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;
import org.jasig.cas.client.validation.Assertion;

public class HttpServletRequestWrapperFilterWrapper implements Filter {
    private static final Log LOG = LogFactory.getLog(HttpServletRequestWrapperFilterWrapper.class);
    /**
     * Static, so all instances share one delegate, and each init call re-initialises it with that
     * instance's FilterConfig.
     */
    private static HttpServletRequestWrapperFilter delegator = new HttpServletRequestWrapperFilter();
    private String serviceName;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
      delegator.init(filterConfig);
      // A missing or whitespace-only serviceName becomes an empty string, so audit lines show an
      // empty Resource rather than null.
      this.serviceName = StringUtils.stripToEmpty(filterConfig.getInitParameter("serviceName"));
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest hsreq = (HttpServletRequest) request;
        HttpSession session = hsreq.getSession(false);
        // Null when there is no assertion or no principal, which turns off both the bookkeeping
        // below and the static-user rewrite.
        String remoteUser = getUserName(hsreq);
        String remoteIP = hsreq.getHeader("x-forwarded-for");

        if (session != null && remoteUser != null) {
            String sessionId = session.getId();
            HttpSession sessionInMem = HadoopSessionManager.getSessionByID(session.getId());
            if (sessionInMem != null) {
                // The login audit line is written only when addLoginSession returns true; the
                // attribute updates below run on every request for a managed session.
                if (HadoopSessionManager.addLoginSession(sessionId)) {
                    LOG.info("The user is logged in, remoteUser=" + remoteUser + ", remoteIP=" + remoteIP);
                    String logMessage = String.format("Resource=%s\tOperation=%s\tugi=%s\tResult=%s\t", serviceName,
                                    "The user is logged in from "+ remoteIP, remoteUser, "Success");
                    HadoopCommonAuditLogger.logAuditMessage(HadoopCommonAuditLogger.LogLevel.INFO, logMessage);
                }
                sessionInMem.setAttribute("fi_remote_user", remoteUser);
                // Stored as epoch milliseconds taken at request time.
                sessionInMem.setAttribute("fi_last_update_time", System.currentTimeMillis());
                sessionInMem.setAttribute("fi_remote_ip", remoteIP);
                sessionInMem.setAttribute("fi_service_name", serviceName);
            }
        }

        // Any non-null value sends the request straight down the chain, bypassing the CAS
        // delegate. Session bookkeeping above has already run by this point.
        if (hsreq.getAttribute("skipPrivateFilters") != null) {
            filterChain.doFilter(request, response);
            return;
        }

        String servletPath = hsreq.getServletPath();
        // Exact matches only, so a path such as /jmx/x or /conf/ falls through to the plain
        // delegate call below.
        if (StringUtils.isNotBlank(remoteUser) && (StringUtils.equals(servletPath, "/conf")
                || StringUtils.equals(servletPath, "/stacks")
                || StringUtils.equals(servletPath, "/jmx"))) {
            HttpServletRequest newRequest = SSOUtils.getRequestWithStaticUser(hsreq, remoteUser);
            delegator.doFilter(newRequest, response, filterChain);
            return;
        }
      
      delegator.doFilter(request, response, filterChain);
    }

    private String getUserName(HttpServletRequest hsreq) {
        HttpSession session = hsreq.getSession(false);

        // Without a session the assertion is read from the request attribute. With a session only
        // the session is consulted, even if the request also carries one.
        Assertion assertion = (Assertion) (session == null ? hsreq.getAttribute("_const_cas_assertion_")
                : session.getAttribute("_const_cas_assertion_"));

        AttributePrincipal principal = assertion == null ? null : assertion.getPrincipal();
        return principal == null ? null : principal.getName();
    }

    @Override
    public void destroy() {
      delegator.destroy();
    }
}
