/*
 * Rejects with 403 any request whose Referer header names a host other than the one taken from the
 * serverName init parameter. Requests without a Referer pass on. When serverName is empty, every
 * request passes on. Before the comparison, hosts on both sides go through normalizeIP, so values
 * containing a colon are compared in the form returned by NetUtils.normalizeHostName.
 */
package com.huawei.hadoop.adapter.sso;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.net.NetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阻断oms ui 跨站请求
 */
public class RefererCheckFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(RefererCheckFilter.class);

    private String omsIP;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String serverName = filterConfig.getInitParameter("serverName");
        LOG.info("init ReferCheckeFilter. serverName={}", serverName);
        if (StringUtils.isEmpty(serverName)) {
            return;
        }
        try {
            this.omsIP = new URI(serverName).getHost();
            this.omsIP = normalizeIP(omsIP);
        } catch (URISyntaxException e) {
            LOG.error("Error serverName: {}.", serverName, e);
            throw new ServletException("Error serverName: " + serverName);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
        FilterChain filterChain) throws IOException, ServletException {
        if (omsIP != null) {
            HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
            HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;

            // 如果设置了referer，则referer值必须和oms ip一致
            String referer = httpRequest.getHeader("Referer");
            // A Referer that fails to parse or has no host leaves ip null. A null ip never equals
            // a non-null omsIP, so such a request is refused.
            if (referer != null) {
                String ip = null;
                try {
                    ip = new URI(referer).getHost();
                    ip = normalizeIP(ip);
                } catch (URISyntaxException e) {
                    LOG.error("Invalid Referer: {}", referer, e);
                }
                if (!StringUtils.equals(ip, omsIP)) {
                    LOG.error("Invalid Referer head ({}) when accessing {}.", referer,
                        httpRequest.getServletPath());
                    httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
            }
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }

    private String normalizeIP(String ip) {
        // Only values containing a colon, such as IPv6 literals, are normalized. Hostnames and
        // IPv4 addresses are compared as written, and a null value passes through as null.
        if (StringUtils.contains(ip, ':')) {
            return NetUtils.normalizeHostName(ip);
        } else {
            return ip;
        }
    }

    @Override
    public void destroy() {
    }
}
