/*
 * Rewrites webhdfs OPEN responses for browser clients so that the URL in the JSON body carries a
 * proxy prefix taken from the PROXY_PREFIX environment variable. init reads the prefix once.
 * doFilter passes a request through unchanged unless three things hold: the prefix is set, the
 * servlet path starts with /webhdfs, and the User-Agent starts with Mozilla. For GET
 * op=OPEN&noredirect=true it wraps the response so that getOutputStream returns a
 * ServletOutputStreamWrapper. That wrapper counts the bytes written and, right after the count
 * reaches the length of the {"Location":" text, writes the prefix bytes, splicing them in front of
 * the URL value.
 */
package com.huawei.hadoop.adapter.sso;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebHDFSLocationSetterFilter
 * 在webhdfs OPEN(noredirect=true)响应的"Location":"之后插入代理前缀PROXY_PREFIX
 */
public class WebHDFSLocationSetterFilter implements Filter {
    private static final Logger LOG = LoggerFactory.getLogger(WebHDFSLocationSetterFilter.class);

    /**
     * Only the length of this 13-character text is used, so the splice point is always after byte
     * 13 of the body, whatever those bytes actually are.
     */
    private static final String LOCATION_PREFIX = "{\"Location\":\"";

    private static final int LOCATION_PREFIX_LENGTH = LOCATION_PREFIX.length();

    /**
     * Stays null when PROXY_PREFIX is unset or blank, which makes doFilter pass every request
     * straight through; otherwise holds UTF-8 bytes so they can be written directly into the byte
     * stream.
     */
    private byte[] proxyURLPrefix;

    /**
     * 初始化proxyURLPrefix
     *
     * @param filterConfig FilterConfig
     * @throws ServletException ServletException
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String proxyURLPrefixStr = System.getenv("PROXY_PREFIX");
        // A blank value leaves proxyURLPrefix null instead of failing init.
        if (StringUtils.isBlank(proxyURLPrefixStr)) {
            return;
        }
        LOG.info("Init with PROXY_PREFIX={}", proxyURLPrefixStr);
        proxyURLPrefix = proxyURLPrefixStr.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void destroy() {
    }

    /**
     * doFilter
     *
     * @param request ServletRequest
     * @param response ServletResponse
     * @param filterChain FilterChain
     * @throws IOException IOException
     * @throws ServletException ServletException
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain
            filterChain) throws IOException, ServletException {
        final HttpServletRequest httpRequest = (HttpServletRequest) request;

        // An unconfigured prefix, a non-webhdfs path or a User-Agent not starting with Mozilla
        // (including a missing header) sends the request down the chain untouched.
        if (proxyURLPrefix == null || !StringUtils.startsWith(httpRequest.getServletPath(),
                "/webhdfs") || !StringUtils.startsWith(httpRequest.getHeader("User-Agent"),
                "Mozilla")) {
            filterChain.doFilter(request, response);
            return;
        }

        // Only this exact combination has its response wrapped; every other webhdfs browser
        // request still goes down the chain with the original response.
        if (StringUtils.equalsIgnoreCase(httpRequest.getMethod(), "GET")
                && StringUtils.equals(httpRequest.getParameter("op"), "OPEN")
                && StringUtils.equals(httpRequest.getParameter("noredirect"), "true")) {
            LOG.debug("Get access with op=OPEN and noredirect=true, will replace "
                    + "the response");
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // Only getOutputStream is overridden, and each call returns a new wrapper whose byte
            // count starts at zero.
            response = new HttpServletResponseWrapper(httpResponse) {
                @Override
                public ServletOutputStream getOutputStream() throws IOException {
                    return new ServletOutputStreamWrapper(super.getOutputStream());
                }
            };
        }

        filterChain.doFilter(request, response);
    }

    /**
     * Readiness and write listeners are delegated to the wrapped stream; the bulk write methods
     * inherited from OutputStream fall back to write(int) one byte at a time, so every byte passes
     * through the counter.
     */
    private class ServletOutputStreamWrapper extends ServletOutputStream {
        private ServletOutputStream out;

        /**
         * Number of body bytes written through this wrapper so far.
         */
        private int length = 0;

        public ServletOutputStreamWrapper(ServletOutputStream out) {
            this.out = out;
        }

        @Override
        public boolean isReady() {
            return out.isReady();
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            out.setWriteListener(writeListener);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            ++length;
            if (length == LOCATION_PREFIX_LENGTH) {
                LOG.debug("Add proxy prefix.");
                out.write(proxyURLPrefix);
            }
        }
    }
}
