/*
 * Intercepts logout requests. A request whose servlet path or query string contains "logout" has
 * its session audited, removed from HadoopSessionManager and invalidated, then is redirected to
 * the configured logout URL. Other requests pass through. init reads the URL and service name
 * once, and re-encodes the service part of a URL that has a bracketed host.
 */
package com.huawei.hadoop.adapter.sso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogoutFilter implements Filter {
    private static final Log LOG = LogFactory.getLog(LogoutFilter.class.getName());
    /**
     * Marker splitting the logout URL into the CAS part and the service value.
     */
    private static final String SEPERATOR = "cas/logout?service=";

    private String logoutUrl = null;
    private String serviceName = null;
    @Override public void init(FilterConfig filterConfig) throws ServletException {
        this.logoutUrl = filterConfig.getInitParameter("logout.url");
        this.serviceName = StringUtils.stripToEmpty(filterConfig.getInitParameter("serviceName"));
        // Only URLs containing ://[ (a bracketed host literal) are rewritten. The text after the
        // marker is URL-encoded so that its brackets and colons survive as one query value; for
        // example, ://[ becomes %3A%2F%2F%5B.
        if (StringUtils.contains(logoutUrl, "://[")) {
            String[] urlParts =
                    StringUtils.splitByWholeSeparator(logoutUrl, SEPERATOR);
            // Exactly one occurrence of the marker is required; any other count leaves the URL
            // unchanged.
            if (urlParts.length == 2) {
                try {
                    logoutUrl = urlParts[0] + SEPERATOR + URLEncoder.encode(urlParts[1],
                            StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                    throw new ServletException("Wrong logout url: " + logoutUrl, e);
                }
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("LogoutFilter set logout url to " + logoutUrl);
        }
    }

    @Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest hsreq = (HttpServletRequest) request;
        HttpServletResponse hsresp = (HttpServletResponse) response;
        // A substring test, so any path or query merely containing logout also triggers the logout
        // handling.
        if (!StringUtils.contains(hsreq.getServletPath(), "logout") && !StringUtils
                .contains(hsreq.getQueryString(), "logout")) {
            filterChain.doFilter(request, response);
            return;
        }
        final HttpSession session = hsreq.getSession(false);

        // With no session there is nothing to audit or invalidate, but the redirect still happens.
        if (session != null) {
            String remoteUser = hsreq.getRemoteUser();
            // The IP comes from the x-forwarded-for header and is null when the header is absent.
            String remoteIP = hsreq.getHeader("x-forwarded-for");
            LOG.info("The user is logged out manually, remoteUser=" + remoteUser + ", remoteIP=" + remoteIP);
            String logMessage = String.format("Resource=%s\tOperation=%s\tugi=%s\tResult=%s\t", serviceName,
                    "The user is logged out manually in " + remoteIP, remoteUser, "Success");
            HadoopCommonAuditLogger.logAuditMessage(HadoopCommonAuditLogger.LogLevel.INFO, logMessage);
            // The manager entry is removed before invalidation, so it is gone even if invalidate
            // throws.
            HadoopSessionManager.removeSessionById(session.getId());

            try {
                session.invalidate();
            } catch (Exception e) {
                LOG.warn("Failed to invalidate the session", e);
            }
        }

        // The chain is not continued for logout requests; the redirect ends the response.
        hsresp.sendRedirect(hsresp.encodeRedirectURL(logoutUrl));
    }

    @Override public void destroy() {

    }
}
