/*
 * Screens non-browser requests in front of Hadoop's AuthenticationFilter, but never calls the
 * parent's doFilter. Browser requests (User-Agent starting with Mozilla) and logout POSTs pass
 * straight on. Every other request must come from an allowed remote address and target one of a
 * fixed set of servlet path prefixes; otherwise it gets 403. A request that clears both checks is
 * marked with skipPrivateFilters before the chain continues. init first lets the parent set up,
 * reading its settings through the overridden getConfiguration, and then builds both pattern
 * lists.
 */
package com.huawei.hadoop.adapter.sso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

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
  private static final Log LOG = LogFactory.getLog(SpnegoFilter.class.getName());

  /**
   * Both lists hold regex prefix patterns: the host list is matched against the remote address
   * text, and the path list against the servlet path.
   */
  private List<Pattern> patternForHostName = new ArrayList<>();
  private List<Pattern> patternForPath = new ArrayList<>();

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // The parent's init obtains its authentication settings through getConfiguration below.
    super.init(filterConfig);
    String[] split = null;
    String allowedHosts =
        filterConfig.getInitParameter("hadoop.spnego.allowed.ips");
    if (null != allowedHosts && !allowedHosts.isEmpty()) {
      split = StringUtils.split(allowedHosts, ',');
    }
    if (null != split && split.length > 0) {
      for (String s : split) {
        s = StringUtils.trim(s);
        if (null != s && !s.isEmpty()) {
          Pattern p = Pattern.compile(s + ".*");
          patternForHostName.add(p);
        }
      }
    }
    // If no usable entry exists (the parameter is unset, empty, or only commas and blanks), a
    // catch-all pattern admits every address.
    if (patternForHostName.isEmpty()) {
      Pattern p = Pattern.compile(".*");
      patternForHostName.add(p);
    }
    // The path allow-list is fixed in code. A servlet path outside these prefixes is refused even
    // when the host is allowed.
    Pattern p = Pattern.compile("/jmx.*");
    patternForPath.add(p);
    p = Pattern.compile("/conf.*");
    patternForPath.add(p);
    p = Pattern.compile("/stacks.*");
    patternForPath.add(p);
    p = Pattern.compile("/logLevel.*");
    patternForPath.add(p);
    p = Pattern.compile("/getJournal.*");
    patternForPath.add(p);
    // webhdfs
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
    p = Pattern.compile("/application_.*");
    patternForPath.add(p);
    p = Pattern.compile("/static/.*");
    patternForPath.add(p);
    p = Pattern.compile("/kms.*");
    patternForPath.add(p);
    
    
  }

  @Override
  public void destroy() {
    super.destroy();
  }

  /**
   * Returns the hadoop-auth configuration read from the filter init parameters.
   *
   * @param configPrefix parameter not used.
   * @param filterConfig filter configuration holding the init parameters.
   * @return hadoop-auth configuration.
   */
  protected Properties getConfiguration(String configPrefix, FilterConfig filterConfig) {
    // Only these four keys are copied, with no prefix, because configPrefix is ignored. A
    // parameter that is not set is left out of the properties.
    Properties props = new Properties();
    for (String name : new String[] {"type", "token.validity", "kerberos.keytab", "kerberos.principal"}) {
      if (filterConfig.getInitParameter(name) != null) {
        props.setProperty(name, filterConfig.getInitParameter(name));
      }
    }
    return props;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
      throws IOException, ServletException {

    HttpServletRequest hsreq = (HttpServletRequest) request;
    String servletPath = hsreq.getServletPath();
    // The browser test comes first, so browsers skip both the address check and the path check on
    // any path.
    if(StringUtils.startsWith(hsreq.getHeader("User-Agent"), "Mozilla")) {
      filterChain.doFilter(request, response);
      return;
    }

    // logout 请求（POST 且带 logoutRequest 参数）直接放行
    if ("POST".equals(hsreq.getMethod())
            && StringUtils.isNotBlank(hsreq.getParameter("logoutRequest"))) {
      filterChain.doFilter(request, response);
      return;
    }

    String remoteAddr = hsreq.getRemoteAddr();
    Boolean matched = false;
    // One matching pattern is enough. matches() needs the whole address to match, which the
    // trailing ".*" of each pattern allows.
    for (Pattern p : patternForHostName) {
      if (p.matcher(remoteAddr).matches()) {
        matched = true;
        break;
      }
    }
    if (!matched) {
      LOG.warn("User is not authorized to access the resource");
      ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    matched = false;
    for (Pattern p : patternForPath) {
      if (p.matcher(servletPath).matches()) {
        matched = true;
        break;
      }
    }
    // Example: a request to /jmx?qry=x has servlet path /jmx, which matches "/jmx.*". A request to
    // /logs matches nothing and is refused.
    if (!matched) {
      LOG.warn("Requested path is not accessible: " + hsreq.getServletPath());
      ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    // Only requests that cleared both checks get the attribute set to "true".
    hsreq.setAttribute("skipPrivateFilters", "true");
    // The parent's doFilter is not called, so no SPNEGO negotiation takes place in this filter for
    // requests that pass.
    filterChain.doFilter(request, response);
  }
}
