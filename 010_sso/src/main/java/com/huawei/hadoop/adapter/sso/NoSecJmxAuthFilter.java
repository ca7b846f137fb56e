package com.huawei.hadoop.adapter.sso;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * 用在未开启安全模式的场景下， 在非浏览器请求/jmx接口时自动添加用户名参数user.name=staticuser 。
 */
public class NoSecJmxAuthFilter implements Filter {

  public static final String STATIC_USER = "staticuser";

  private String staticUser;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // If the init parameter is absent, staticUser stays null and doFilter forwards every request
    // as it is.
    staticUser = filterConfig.getInitParameter(STATIC_USER);
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    String servletPath = httpRequest.getServletPath();
    // The path test is an exact match: a servlet path such as /jmx2 is not wrapped.
    if(staticUser == null || StringUtils.startsWith(httpRequest.getHeader("User-Agent"), "Mozilla")
            || !StringUtils.equals(servletPath, "/jmx")) {
      chain.doFilter(request, response);
      return;
    }

    // A request that already carries a non-blank user.name comes back from this call unchanged.
    HttpServletRequest newRequest = SSOUtils.getRequestWithStaticUser(httpRequest, staticUser);
    chain.doFilter(newRequest, response);
  }

  @Override
  public void destroy() {
  }
}
