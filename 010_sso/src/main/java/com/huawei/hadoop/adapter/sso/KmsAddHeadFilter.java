/*
 * Makes POST requests look like JSON to downstream code. Non-POST requests, URIs ending in
 * /_invalidatecache and requests already declaring exactly application/json pass through
 * unchanged. All other requests are wrapped so that every Content-Type accessor reports
 * application/json. If the body stream is null or already finished, the wrapper rebuilds the body
 * from the single parsed request parameter.
 */
package com.huawei.hadoop.adapter.sso;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.http.HtmlQuoting;

public class KmsAddHeadFilter implements Filter {


    private static final String POST = "POST";

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String JSON_TYPE = "application/json";

    /**
     * A single-element list that backs the replacement getHeaders enumeration.
     */
    private static final List<String> LIST = Arrays.asList(new String[]{JSON_TYPE});

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest hreq = (HttpServletRequest)request;
        if (!POST.equalsIgnoreCase(hreq.getMethod()) || StringUtils.endsWith(hreq.getRequestURI(),
                "/_invalidatecache")) {
            filterChain.doFilter(request, response);
            return;
        }
        String contentType = hreq.getHeader(CONTENT_TYPE);
        // An exact, case-sensitive match: application/json; charset=UTF-8 is not equal and gets
        // wrapped.
        if (JSON_TYPE.equals(contentType)) {
            filterChain.doFilter(request, response);
            return;
        }
        HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(hreq) {

            @Override
            public String getHeader(String name) {
                // The header name is compared case-sensitively, so only the exact spelling
                // Content-Type is overridden.
                if (CONTENT_TYPE.equals(name)) {
                    return JSON_TYPE;
                }
                return super.getHeader(name);
            }

            @Override
            public Enumeration<String> getHeaders(String name) {
                if (CONTENT_TYPE.equals(name)) {
                    return Collections.enumeration(LIST);
                }
                return super.getHeaders(name);
            }

            @Override
            public ServletInputStream getInputStream() throws IOException {
                ServletInputStream in = super.getInputStream();
                // An unfinished stream is returned as is; only a null or finished stream is
                // replaced.
                if (in != null && !in.isFinished()) {
                    return in;
                }
                Map<String, String[]> parameterMap = super.getParameterMap();
                // Rebuilding needs exactly one parameter. Zero or several cause an IOException
                // that quotes the original content type.
                if (parameterMap == null || parameterMap.size() != 1) {
                    throw new IOException("Content-Type is '" + contentType + "', expect '" + JSON_TYPE + "'.");
                }
                StringBuilder sb = new StringBuilder();
                Map.Entry<String, String[]> entry = parameterMap.entrySet().iterator().next();
                // Example: key k with value v yields k=v; a key with an empty or multiple values
                // yields just the HTML-unquoted key.
                sb.append(HtmlQuoting.unquoteHtmlChars(entry.getKey()));
                String[] value = entry.getValue();
                if (value.length == 1 && !value[0].isEmpty()) {
                    sb.append("=");
                    sb.append(HtmlQuoting.unquoteHtmlChars(value[0]));
                }
                return new ServletInputStreamWithString(sb.toString());
            }

            @Override
            public String getContentType() {
                return JSON_TYPE;
            }

        };
        filterChain.doFilter(wrapper, response);
    }

    @Override
    public void destroy() {

    }
}
