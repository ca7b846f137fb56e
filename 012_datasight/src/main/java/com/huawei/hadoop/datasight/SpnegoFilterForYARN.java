/*
 * Servlet filter built on Hadoop's AuthenticationFilter for a web front end served through Guice.
 * init builds one list of remote-address patterns the same way as in SpnegoFilter: each entry gets
 * ".*" appended, and ".*" is the fallback. doFilter takes one of four routes. A "Mozilla" user
 * agent goes straight down the chain. /jmx and queries containing "mode=monitoring" must pass
 * filterIp and then continue without authentication. Every other request goes through the parent's
 * authentication, and a request that passes is handed to a new GuiceFilter instead of the original
 * chain.
 */
package com.huawei.hadoop.datasight;

import com.google.inject.servlet.GuiceFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.security.authentication.server.AuthenticationFilter;

public class SpnegoFilterForYARN extends AuthenticationFilter {
    private static final Log LOG = LogFactory.getLog(SpnegoFilter.class
            .getName());
    /**
     * Prefix patterns for allowed remote addresses. These are never empty after init, because ".*"
     * is added when the configuration yields none.
     */
    private ArrayList<Pattern> pattern = new ArrayList<>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        String[] split = null;
        String allowedHosts = filterConfig.getInitParameter("hadoop.spnego.allowed.ips");
        if (null != allowedHosts && !allowedHosts.isEmpty())
            split = StringUtils.split(allowedHosts, ',');
        if (null != split && split.length > 0) {
            String regex;
            for (String s : split) {
                regex = StringUtils.trim(s);
                if (null != regex && !regex.isEmpty()) {
                    regex += ".*";
                    Pattern p = Pattern.compile(regex);
                    pattern.add(p);
                }
            }
        }
        if (pattern.size() == 0) {
            Pattern p = Pattern.compile(".*");
            pattern.add(p);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    protected Properties getConfiguration(String configPrefix,
                                          FilterConfig filterConfig) {
        Properties props = new Properties();
        // As in SpnegoFilter, only these four bare keys reach the parent's configuration;
        // configPrefix is not used.
        for (String name : new String[] {"type", "token.validity", "kerberos.keytab", "kerberos.principal"}) {
            if (filterConfig.getInitParameter(name) != null) {
                props.setProperty(name, filterConfig.getInitParameter(name));
            }
        }
        return props;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest hsreq = (HttpServletRequest) request;
        if (LOG.isDebugEnabled())
            ;
        String servletPath = hsreq.getServletPath();
        String userAgent = hsreq.getHeader("User-Agent");
        if (userAgent != null && userAgent.startsWith("Mozilla")) {
            filterChain.doFilter(request, response);
            return;
        } else if ("/jmx".equals(servletPath)) {
            filterIp(hsreq);
            request.getRequestDispatcher(servletPath).forward(request, response);
            return;
        } else if (hsreq.getQueryString() != null && hsreq.getQueryString().contains("mode=monitoring")) {
            filterIp(hsreq);
            hsreq.setAttribute("skipPrivateFilters", "true");
            filterChain.doFilter(request, response);
            return;
        } else {
            // After authentication, hand the request to Guice instead of the original chain
            FilterChain filterChainWrapper = new FilterChain() {
                public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse)
                        throws IOException, ServletException
                {
                    LOG.debug("===do filter: filter chain wrapper");

                    // The no-op chain ends processing once Guice is done, so the original
                    // filterChain is never called on this route.
                    FilterChain nullChain = new FilterChain() {
                        @Override
                        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse)
                                throws IOException, ServletException {
                            LOG.debug("====null filter chain");
                        }
                    };
                    // A new GuiceFilter is created for each authenticated request, and the request
                    // goes straight into its doFilter.
                    GuiceFilter filter = new GuiceFilter();
                    filter.doFilter(servletRequest, servletResponse, nullChain);
                }
            };
            LOG.debug("===do filter:SpnegoFilter");
            // The parent authenticates the request and calls filterChainWrapper only if that
            // succeeds; otherwise it writes its own authentication response.
            super.doFilter(request, response, filterChainWrapper);
            LOG.debug("===do filter:SpnegoFilter end");
        }
    }

    /**
     * Signals an unmatched address by throwing ServletException rather than writing a 403, so the
     * request fails as a servlet error and the forward or chain call after it never runs.
     */
    private void filterIp(HttpServletRequest hsreq) throws	IOException, ServletException {
        String remoteAddr = hsreq.getRemoteAddr();
        Boolean matched = false;
        for  (Pattern p : pattern) {
            if (p.matcher(remoteAddr).matches()) {
                matched = true;
                break;
            }
        }
        if (!matched) {
            throw new ServletException("User not authorized to access the resource");
        }
    }
}
