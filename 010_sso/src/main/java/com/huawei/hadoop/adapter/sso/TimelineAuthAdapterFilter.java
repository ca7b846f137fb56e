/*
 * Sits in a Jetty filter chain ahead of the timeline server's authentication filter. A request to
 * /applicationhistory whose only parameter is a same-site redirectTarget is redirected there.
 * Non-browser requests continue normally. For browser requests, the filter reads the chain's
 * private _filterHolder and _filterChain fields through reflection. If the held filter is a
 * TimelineAuthenticationFilter, the filter calls the inner chain and so skips that filter. If the
 * fields cannot be read, a warning is logged and the chain continues normally.
 */
package com.huawei.hadoop.adapter.sso;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.yarn.server.timeline.security.TimelineAuthenticationFilter;
import org.eclipse.jetty.servlet.FilterHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that redirects /applicationhistory requests carrying only a redirectTarget parameter,
 * and lets browser requests skip a following TimelineAuthenticationFilter.
 */
public class TimelineAuthAdapterFilter implements Filter {

    private static Logger LOG = LoggerFactory.getLogger(TimelineAuthAdapterFilter.class);

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;

        String requestURI = httpRequest.getRequestURI();
        String redirectTarget = httpRequest.getParameter("redirectTarget");
        // Example: /applicationhistory?redirectTarget=/cluster has one parameter and is
        // redirected. Adding &x=1 makes the map size 2, and the request falls through.
        Map<String, String[]> parameterMap = httpRequest.getParameterMap();

        // redirect application history to specified redirectTarget
        if("/applicationhistory".equals(requestURI) && StringUtils.isNotEmpty(redirectTarget) && parameterMap.size() == 1
                && isSameSiteTarget(redirectTarget, httpRequest)){
            httpResponse.sendRedirect(redirectTarget);
            return;
        }

        // non-browser requests go through the chain unchanged
        if(!StringUtils.startsWith(httpRequest.getHeader("User-Agent"), "Mozilla")) {
            filterChain.doFilter(httpRequest, httpResponse);
            return;
        }

        // Get next filterChain and filterHolder  to determine if authFilter exist
        FilterHolder filterHolder = null;
        FilterChain nextFilterChain = null;
        try {
            // getDeclaredField looks only at the chain object's own class. A chain of any other
            // class throws NoSuchFieldException, which is caught below and leaves both values
            // null.
            Field filterHolderField = filterChain.getClass().getDeclaredField("_filterHolder");
            filterHolderField.setAccessible(true);
            filterHolder = (FilterHolder) filterHolderField.get(filterChain);

            Field nextField = filterChain.getClass().getDeclaredField("_filterChain");
            nextField.setAccessible(true);
            nextFilterChain = (FilterChain) nextField.get(filterChain);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            LOG.warn("get next filterChain error", e);
        }

        // if next chain contain authFilter, skip it
        if(nextFilterChain != null && filterHolder != null && filterHolder.getFilter() instanceof TimelineAuthenticationFilter){
            // Skipping happens only when both fields were read and the held filter is the timeline
            // authentication filter. Any other filter stays in the path.
            nextFilterChain.doFilter(httpRequest, httpResponse);
        } else {
            // if no authFilter, continue
            filterChain.doFilter(httpRequest, httpResponse);
        }
    }

    @Override
    public void destroy() {
    }

    private static boolean isSameSiteTarget(String target, HttpServletRequest request) {
        // Any backslash refuses the target, before URI parsing is tried.
        if (target.indexOf('\\') >= 0) {
            return false;
        }
        try {
            URI uri = new URI(target);
            // Example: "/cluster/app" has no scheme or authority and begins with "/", so it is
            // accepted. "//other/x" has an authority, so it falls to the next test, where its null
            // scheme fails it.
            if (uri.getScheme() == null && uri.getRawAuthority() == null) {
                return StringUtils.startsWith(uri.getRawPath(), "/");
            }
            // An absolute target must use http or https, and its host must equal the request's
            // server name, ignoring case.
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && StringUtils.equalsIgnoreCase(uri.getHost(), request.getServerName());
        } catch (URISyntaxException e) {
            // A target that cannot be parsed as a URI is never followed.
            return false;
        }
    }
}
