/*
 * Gatekeeping servlet filter built on Hadoop's AuthenticationFilter. init passes configuration to
 * the parent through getConfiguration, builds a list of remote-address patterns from the
 * "hadoop.spnego.allowed.ips" parameter, and loads a fixed list of path patterns. For each
 * request, doFilter answers /conf and /stacks with 404. It passes any "Mozilla" user agent
 * straight on. Otherwise the remote address and the servlet path must both match a pattern, or the
 * response is 403. The original /jmx request is forwarded, and other requests are marked with an
 * attribute and sent down the chain.
 */
package com.huawei.hadoop.datasight;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.security.authentication.server.AuthenticationFilter;

public class SpnegoFilter extends AuthenticationFilter {
    private static final Log LOG = LogFactory.getLog(SpnegoFilter.class
            .getName());
    /**
     * Host patterns are each allowed entry with ".*" appended, so they act as prefix matches. In
     * them "." matches any character: an entry "a.b" becomes "a.b.*", which also matches "axb9".
     */
    private ArrayList<Pattern> patternForHostName = new ArrayList<>();
    private ArrayList<Pattern> patternForPath = new ArrayList<>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        String[] split = null;
        String allowedHosts = filterConfig.getInitParameter("hadoop.spnego.allowed.ips");
        if (null != allowedHosts && !allowedHosts.isEmpty())
            split = StringUtils.split(allowedHosts, ',');
        // An unset or empty parameter, or one holding only commas and blanks, leaves the list
        // empty, and the fallback below then allows every address.
        if (null != split && split.length > 0) {
            String regex;
            for (String s : split) {
                regex = StringUtils.trim(s);
                if (null != regex && !regex.isEmpty()) {
                    regex += ".*";
                    Pattern p = Pattern.compile(regex);
                    patternForHostName.add(p);
                }
            }
        }
        if (patternForHostName.size() == 0) {
            Pattern p = Pattern.compile(".*");
            patternForHostName.add(p);
        }
        // Default path regex added
        Pattern p = Pattern.compile("/jmx.*");
        patternForPath.add(p);
        p = Pattern.compile("/getJournal.*");
        patternForPath.add(p);
        p = Pattern.compile("/webhdfs.*");
        patternForPath.add(p);
        p = Pattern.compile("/node.*");
        patternForPath.add(p);
        p = Pattern.compile("/jobhistory.*");
        patternForPath.add(p);
        p = Pattern.compile("/master-status.*");
        patternForPath.add(p);
        p = Pattern.compile("/browseDirectory.jsp.*");
        patternForPath.add(p);
        p = Pattern.compile("/dfshealth.html.*");
        patternForPath.add(p);
        p = Pattern.compile("/ws/v1.*");
        patternForPath.add(p);
        p = Pattern.compile("/imagetransfer.*");
        patternForPath.add(p);
        p = Pattern.compile("/fsck.*");
        patternForPath.add(p);
        p = Pattern.compile("/journalstatus.jsp.*");
        patternForPath.add(p);
        p = Pattern.compile("/dataNodeHome.jsp.*");
        patternForPath.add(p);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    protected Properties getConfiguration(String configPrefix,
                                          FilterConfig filterConfig) {
        Properties props = new Properties();
        // Only these four keys are copied, read under their bare names; configPrefix is not used.
        // The parent's init reads its settings from the Properties returned here.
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
        // This check runs before the user-agent test, so /conf and /stacks get 404 even from
        // browsers.
        if ("/conf".equals(servletPath) || "/stacks".equals(servletPath)) {
            LOG.error("Requested URL is not supported");
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND, "URL not supported");
            return;
        }
        String userAgent = hsreq.getHeader("User-Agent");
        // A user agent starting with "Mozilla" skips both the host check and the path check below.
        if (userAgent != null && userAgent.startsWith("Mozilla")) {
            filterChain.doFilter(request, response);
            return;
        }
        String remoteAddr = hsreq.getRemoteAddr();
        Boolean matched = false;
        // The loop stops at the first matching pattern; with the ".*" fallback, every address
        // matches.
        for (Pattern p : patternForHostName) {
            if (p.matcher(remoteAddr).matches()) {
                matched = true;
                break;
            }
        }
        if (!matched) {
            LOG.warn("User not authorized to access the resource");
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, "Not authorized");
            return;
        }

        matched = false;
        // The path check runs only after the host check has passed, so a disallowed address gets
        // "Not authorized" even on an unlisted path.
        for (Pattern p : patternForPath) {
            if (p.matcher(servletPath).matches()) {
                matched = true;
                break;
            }
        }
        if (!matched) {
            LOG.warn("Requested path is not accessible");
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, "Path not accessible");
            return;
        }

        // The host maps its filters to forwards too: forward only the original request.
        if ("/jmx".equals(servletPath) && request.getDispatcherType() == DispatcherType.REQUEST) {
            // The forward runs this filter again with dispatcher type FORWARD, which skips this
            // branch and reaches the attribute and chain steps below.
            request.getRequestDispatcher(servletPath).forward(request, response);
            return;
        }

        // Sets the request attribute "skipPrivateFilters" to the string "true" for components
        // later in the chain to read.
        hsreq.setAttribute("skipPrivateFilters", "true");
        filterChain.doFilter(request, response);
    }
}
