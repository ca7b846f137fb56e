/*
 * Filter that screens each HTTP request against script injection and blocks log pages. It adds two
 * protective response headers, rebuilds the full URL with its query, and URL-decodes it, answering
 * 406 if decoding fails. The raw URL must fully match a scheme pattern, and the lower-cased
 * decoded URL must not contain script, iframe, frame or "javascript:" markers. Paths starting with
 * /logs get a fixed HTML notice, and /loglevel gets 406. A final check through
 * XXSProcessor.isXSSpossible can also end with 406. Only a request that passes every step reaches
 * the chain.
 */
package com.huawei.hadoop.datasight;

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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XSSFilter implements Filter {
    private static final Log LOG = LogFactory.getLog(XSSFilter.class
            .getName());
    /**
     * Requires an http, https, ftp, gopher, telnet or file scheme, then ":", then one or more "//"
     * or "\\" groups, then characters from the class. validateURL uses matches(), so the whole URL
     * must fit.
     */
    private static final String regExp = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\u4e00-\\u9eff!\\d:#@%/;$()~_?\\+-=\\\\\\.&\\*]*)";
    private static final Pattern pattern = Pattern.compile(regExp);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        LOG.info("Inside URLValidationFilter");
    }

    @Override
    public void destroy() {
        LOG.info("Destroying URLValidationFilter");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        if (!(servletRequest instanceof HttpServletRequest)) {
            LOG.error("Not a valid request");
            return;
        } else if (!(servletResponse instanceof HttpServletResponse)) {
            LOG.error("Not a valid response type");
            return;
        }

        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;

        httpResponse.addHeader("X-Frame-Options", "SAMEORIGIN");
        httpResponse.addHeader("X-XSS-Protection", "1; mode=block");
        String requestURL = httpRequest.getRequestURL().toString();
        // The query is appended after "?" even when absent: string concatenation turns a null
        // query into "null", giving "...?null".
        requestURL = requestURL + '?' + httpRequest.getQueryString();
        String decodedStr = "";

        try {
            // Decoding lets percent-encoded markers such as "%3Cscript" be caught by the substring
            // checks below; a malformed escape throws IllegalArgumentException and leads to 406.
            decodedStr = URLDecoder.decode(requestURL, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
            LOG.error("Requested URL is not supported");
            httpResponse.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "Requested URL is not supported");
            return;
        }
        String decodedStrToLower = decodedStr.toLowerCase(Locale.getDefault());
        // The scheme pattern is checked against the raw URL, while the marker checks use the
        // decoded, lower-cased copy, so "<SCRIPT" is caught as well.
        if (!validateURL(requestURL) || decodedStrToLower.contains("<script")
                || decodedStrToLower.contains("<iframe") || decodedStrToLower.contains("<frame") || decodedStrToLower.contains("javascript:")) {
            LOG.error("Requested URL is not supported");
            return;
        }

        // The path is taken from the raw, still-encoded URL, so the /logs and /loglevel checks
        // compare encoded text.
        URL url = new URL(requestURL);
        String path = url.getPath();
        // The prefix test also catches paths such as "/logsfoo". The notice page is written with
        // the default status, since sendError is not called.
        if (path.toLowerCase().startsWith("/logs")) {
            LOG.error("Requested log URL is not supported");

            httpResponse.setHeader("content-type",
                    "text/html;charset=UTF-8");
            OutputStream outputStream = httpResponse.getOutputStream();
            String warnHtmlString = "<h1><font color=\"#FF0000\";><br></font></h1>"
                    +
                    "<p style=\"font-size:20px;color:black;font-family:Geneva, sans-serif, Microsoft YaHei, Verdana\">"
                    +
                    "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Could not access logs page at secure model ! </p>";
            // A write failure is logged and not rethrown; the finally block still closes the
            // stream.
            try {
                outputStream.write(warnHtmlString.getBytes("UTF-8"));
            } catch (IOException ioe) {
                final IOException re = new IOException(ioe.getCause());
                re.setStackTrace(ioe.getStackTrace());
                LOG.error("Exception occured while write logs response HTML.", re);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ioe) {
                        final IOException re = new IOException(ioe);
                        re.setStackTrace(ioe.getStackTrace());
                        LOG.error("Close outputstream failed.", re);
                    }
                }
            }
            return;
        } else if (path.toLowerCase().startsWith("/loglevel")) {
            LOG.error("Requested log URL is not supported");
            ((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "Requested URL is not supported");
            return;
        }

        // This runs only after every check above has passed, and it receives the raw, undecoded
        // URL.
        boolean xsSpossible = XXSProcessor.isXSSpossible(requestURL);
        if (xsSpossible) {
            LOG.error("Requested URL is not supported");
            httpResponse.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "Requested URL is not supported");
            return;
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Returns true only when the pattern matches the entire URL string, not just part of it.
     */
    private boolean validateURL(String requestURL) {
        Matcher m = pattern.matcher(requestURL);
        return m.matches();
    }
}
