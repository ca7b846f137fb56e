/*
 * Screens each request before the chain runs. It sets fixed security and caching response headers,
 * then rebuilds the full URL with its query and URL-decodes it. The request goes no further if
 * decoding fails, if the raw URL does not match REG_PATTERN, or if the decoded text contains
 * script, iframe, frame or javascript: markers. Paths under /logs get a fixed HTML notice instead,
 * and XXSProcessor.isXSSpossible adds a last check answered with 406. Requests that pass go down
 * the chain, and exceptions from it become error responses.
 */
package com.huawei.hadoop.adapter.sso;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.IOUtils;
import org.eclipse.jetty.http.BadMessageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XSSFilter implements Filter {
    private static final Logger LOG = LoggerFactory.getLogger(XSSFilter.class);

    // 支持功能：支持http，https，ftp, gopher, telnet, file协议
    // 字符串中可包含中文、大小写字母、数字、特殊符号!:#@%/;$^()~_?+-=
    private static final String REG_EXP = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+"
            + "[\\[\\]\\w\\u4e00-\\u9eff!\\d:#@%/;\\$\\^()~_?\\+-=\\\\\\.&\\*]*)";

    private static final Pattern REG_PATTERN = Pattern.compile(REG_EXP);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        LOG.info("Inside URLValidationFilter");
    }

    @Override
    public void destroy() {
        LOG.info("Destroying URLValidationFilter");

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // only http request can work
        if (!(request instanceof HttpServletRequest)) {
            LOG.error("Not a valid request");
            return;
        }

        if (!(response instanceof HttpServletResponse)) {
            LOG.error("Not a valid response type");
            return;
        }

        HttpServletRequest hsReq = (HttpServletRequest) request;
        HttpServletResponse hsResp = (HttpServletResponse) response;

        // These headers are set before any check, so they are also present on the /logs notice and
        // on error replies.
        hsResp.setHeader("X-Frame-Options", "SAMEORIGIN");
        hsResp.setHeader("X-XSS-Protection", "1; mode=block");
        hsResp.setHeader("X-Content-Type-Options", "nosniff");
        hsResp.setHeader("Strict-Transport-Security", "max-age=31536000; includeSubDomains; "
                + "preload");
        hsResp.setHeader("Cache-Control", "no-cache, no-store");
        hsResp.setHeader("Server", "FusionInsight");

        String requestURL = hsReq.getRequestURL().toString();
        requestURL += '?' + hsReq.getQueryString();

        String decodedStr = "";

        // Try decoding the request URL. On exception won't invoke further doFilter.
        try {
            // A malformed escape such as %zz makes the decoder throw IllegalArgumentException, and
            // the request is then dropped without calling the chain.
            decodedStr = URLDecoder.decode(requestURL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Exception is thrown here since the decoding format of url is not supported.
            LOG.error("Requested URL is not supported");
            return;
        } catch (IllegalArgumentException e) {
            // Exception is thrown here since the url contains an invalid percent escape.
            LOG.error("Requested URL is not supported");
            return;
        }

        String decodedStrToLower = decodedStr.toLowerCase(Locale.getDefault());
        // The pattern test uses the raw, still-encoded URL, while the tag checks use the decoded,
        // lower-cased text, so an encoded %3CSCRIPT is caught by the second check.
        boolean isMalicious = !validateURL(requestURL) || decodedStrToLower.contains("<script")
                || decodedStrToLower.contains("<iframe") || decodedStrToLower.contains("<frame")
                || decodedStrToLower.contains("javascript:");
        if (isMalicious) {
            LOG.error("Requested URL is not supported");
            return;
        }

        // 禁止访问/logs页面
        String path = new URL(requestURL).getPath().toLowerCase(Locale.getDefault());
        if (StringUtils.startsWith(path, "/logs")) {
            LOG.error("Requested log URL is not supported");
            hsResp.setHeader("content-type", "text/html;charset=UTF-8");
            OutputStream outputStream = hsResp.getOutputStream();
            String warnHtmlString = "<h1><font color=\"#FF0000\";><br></font></h1><p style="
                    + "\"font-size:20px;color:black;font-family:Geneva, sans-serif, Microsoft"
                    + " YaHei, Verdana\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                    + "&nbsp;Could not access logs page! </p>";
            try {
                outputStream.write(warnHtmlString.getBytes("UTF-8"));
            } catch (IOException ioe) {
                // The logged exception keeps the cause and stack trace of the write failure; the
                // stream is closed in every case and the chain is never invoked.
                IOException re = new IOException(ioe.getCause());
                re.setStackTrace(ioe.getStackTrace());
                LOG.error("Exception occured while write logs response HTML.", re);
            } finally {
                IOUtils.closeStream(outputStream);
            }
            return;
        }

        // Unlike the earlier checks, which return silently, a true result here sends an explicit
        // 406 reply.
        boolean xsSpossible = XXSProcessor.isXSSpossible(requestURL);
        if (xsSpossible) {
            LOG.error("Requested URL is not supported");
            hsResp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "Requested URL is not supported");
            return;
        }

        // Invoke further default filter chains.
        try {
            // A Jetty BadMessageException keeps its own status code and message; any other
            // exception from downstream becomes a 500 carrying the exception's message.
            chain.doFilter(request, response);
        } catch (BadMessageException e) {
            // 返回BadMessageException中的错误码及错误信息
            LOG.error("Failed to access {}", requestURL, e);
            hsResp.sendError(e.getCode(), e.getMessage());
        } catch (Exception e) {
            LOG.error("Failed to access {}", requestURL, e);
            hsResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }

    }

    /**
     * Returns true only when the entire string matches REG_EXP, so a URL with a scheme other than
     * http, https, ftp, gopher, telnet or file, or with any character outside the allowed class,
     * fails.
     */
    private boolean validateURL(String requestURL) {
        // Matches if Request url consists of alphabets, digit and special chars
        // !,:,/,#,@,%,$ ^ ().
        Matcher m = REG_PATTERN.matcher(requestURL);
        return m.matches();
    }

}
