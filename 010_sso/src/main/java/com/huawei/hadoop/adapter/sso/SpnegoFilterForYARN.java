/*
 * Screens requests for YARN web apps and, unlike SpnegoFilter, hands the remaining ones to the
 * parent AuthenticationFilter. The remote address is checked first on every request. Then the
 * request is routed: browser requests pass unless they ask for one of two history pages, and
 * logout POSTs pass. /jmx continues with a static user.name. Proxied application URLs (when
 * sas.plugin.enable is true) and monitoring-mode queries pass. Only what is left reaches
 * super.doFilter. init is guarded so that setup runs once until destroy clears the flag.
 */
package com.huawei.hadoop.adapter.sso;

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
  /**
   * Log lines appear under SpnegoFilter's class name, not this class's name.
   */
  private static final Log LOG = LogFactory.getLog(SpnegoFilter.class.getName());

  private ArrayList<Pattern> pattern = new ArrayList<Pattern>();
  private boolean isSasPluginEnable = false;
  private volatile boolean isInit = false;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    LOG.info("init SpnegoFilterForYARN");
    // The lock and the flag keep a second init call from running super.init again and from
    // appending the host patterns a second time.
    synchronized (this) {
      if (!isInit) {
        LOG.info("init AuthenticationFilter: " + this);
        initFilter(filterConfig);
        this.isInit = true;
      }
    }
  }

  private void initFilter(FilterConfig filterConfig) throws ServletException {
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
          // Same prefix rule as SpnegoFilter: "10.1.2" becomes the regex "10.1.2.*".
          Pattern p = Pattern.compile(s + ".*");
          this.pattern.add(p);
        }
      }
    }
    // If no entry is usable, a catch-all pattern admits every address.
    if (this.pattern.size() == 0) {
      Pattern p = Pattern.compile(".*");
      this.pattern.add(p);
    }

    String isSasPluginEnableStr = filterConfig.getInitParameter("sas.plugin.enable");
    // parseBoolean gives false for a missing value or any value other than a case-insensitive
    // "true". In that case proxied application URLs go through authentication.
    this.isSasPluginEnable = Boolean.parseBoolean(isSasPluginEnableStr);
  }

  @Override
  public void destroy() {
    super.destroy();
    // Clearing the flag lets a later init call run initFilter again.
    this.isInit = false;
  }

  /**
   * Returns the hadoop-auth configuration read from the filter init parameters.
   *
   * @param configPrefix parameter not used.
   * @param filterConfig filter configuration holding the init parameters.
   * @return hadoop-auth configuration.
   */
  protected Properties getConfiguration(String configPrefix, FilterConfig filterConfig) {
    Properties props = new Properties();
    setIfPresent(props, "type", filterConfig);
    setIfPresent(props, "token.validity", filterConfig);
    setIfPresent(props, "kerberos.keytab", filterConfig);
    setIfPresent(props, "kerberos.principal", filterConfig);
    return props;
  }

  private static void setIfPresent(Properties props, String name, FilterConfig filterConfig) {
    String value = filterConfig.getInitParameter(name);
    if (value != null) {
      props.setProperty(name, value);
    }
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
      throws IOException, ServletException {

    HttpServletRequest hsreq = (HttpServletRequest) request;
    String servletPath = hsreq.getServletPath();
    String requestURI = hsreq.getRequestURI();

    // The address check runs before every other branch, so even browser and logout requests from
    // an address that is not allowed fail. The failure is a ServletException, not a 403 response.
    filterIp(hsreq);

    // browser requests pass, except these two pages which go through the checks below
    if(StringUtils.startsWith(hsreq.getHeader("User-Agent"), "Mozilla")
            && !StringUtils.equals(requestURI, "/api/v1/applications")
            && !StringUtils.equals(requestURI, "/static/historypage-template.html")) {
      filterChain.doFilter(request, response);
      return;
    }

    // logout 请求（POST 且带 logoutRequest 参数）直接放行
    if ("POST".equals(hsreq.getMethod())
            && StringUtils.isNotBlank(hsreq.getParameter("logoutRequest"))) {
      filterChain.doFilter(request, response);
      return;
    }

    // The attribute is set on every request that reaches this point, including those later passed
    // to super.doFilter.
    hsreq.setAttribute("skipPrivateFilters", "true");
    // /jmx skips authentication and gets the static user unless it already has a user.name. A null
    // query string never counts as monitoring mode, because contains returns false for null.
    if(StringUtils.equals(servletPath, "/jmx")){
      HttpServletRequest newRequest = SSOUtils.getRequestWithStaticUser(hsreq);
      filterChain.doFilter(newRequest, response);
      return ;
    } else if((this.isSasPluginEnable && StringUtils.startsWith(hsreq.getRequestURI(), "/proxy/application_"))
             || StringUtils.contains(hsreq.getQueryString(), "mode=monitoring")){
      //　进入应用，URL中须有String like "/proxy/application_154103222__9989/" or "/proxy/application_154103222__9989"
      filterChain.doFilter(request, response);
      return;
    }

    LOG.debug("===do filter:SpnegoFilter");
    // Everything left goes through the parent's authentication, for example a non-browser GET to
    // /ws/v1/cluster from an allowed address.
    super.doFilter(request, response, filterChain);
    LOG.debug("===do filter:SpnegoFilter end");
  }

  /**
   * Rejects the request if its remote address matches no allowed pattern.
   *
   * @param hsreq request to check
   * @throws ServletException if the request is not allowed
   */
  private void filterIp(HttpServletRequest hsreq) throws IOException, ServletException {
    String remoteAddr = hsreq.getRemoteAddr();
    // Any single matching pattern admits the address.
    Boolean matched = false;
    for (Pattern p : this.pattern) {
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
