/*
 * Supplies a Kerberos-derived hadoop.auth cookie to /jmx requests that arrive without one. init
 * parses the target URL, builds an AuthenticatedURL (with a client SSLFactory for https) and logs
 * in from a keytab. doFilter passes through non-/jmx requests and requests that already carry
 * hadoop.auth. For all other requests it refreshes the shared cookie at most once per 30 minutes,
 * then wraps the request so getCookies appends that cookie. The refresh runs as the keytab user
 * via doAs. cookie and refreshTime are volatile, and lock serialises the writes.
 */
package com.huawei.hadoop.adapter.sso;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedAction;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authentication.client.AuthenticatedURL;
import org.apache.hadoop.security.ssl.KeyStoresFactory;
import org.apache.hadoop.security.ssl.SSLFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmxAuthFilter implements Filter {
  private static final Logger LOG = LoggerFactory.getLogger(JmxAuthFilter.class);
  /**
   * 30 × 60 × 1000 = 1,800,000 ms, i.e. 30 minutes. refreshTime starts at 0, so the first
   * qualifying request always attempts a refresh.
   */
  private static final long MAX_REFRESH_TIME = 30 * 60 * 1000;
  /**
   * 30,000 ms connect timeout for the token fetch.
   */
  private static final int AUTH_CONNECT_TIMEOUT = 1000 * 30;
  public static final String HADOOP_AUTH_COOKIE_NAME = "hadoop.auth";
  public static final String JMX_AUTH_URL ="jmx.auth.url";
  public static final String JMX_AUTH_PRINCIPAL = "jmx.auth.principal";
  public static final String JMX_AUTH_KEYTAB = "jmx.auth.keytab";

  private AuthenticatedURL.Token token = new AuthenticatedURL.Token();
  private AuthenticatedURL authenticatedURL;
  /**
   * Written only inside the locked refresh and read without the lock by doFilter and the request
   * wrapper.
   */
  private volatile Cookie cookie;
  private URL jmxURL;
  private UserGroupInformation ugi;
  private volatile long refreshTime;
  private Object lock = new Object();

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    LOG.info("Init with configs: {}", filterConfig);
    String url = filterConfig.getInitParameter(JMX_AUTH_URL);
    try {
      // A null or malformed jmx.auth.url makes init fail with a ServletException.
      jmxURL = new URL(url);
    } catch (MalformedURLException e) {
      throw new ServletException("URL is invalid: " + url, e);
    }
    // false skips the default resources, so only the values set here apply to SSL and UGI.
    Configuration conf = new Configuration(false);
    conf.setClass("hadoop.ssl.keystores.factory.class", KeyStoresFactoryImpl.class, KeyStoresFactory.class);
    conf.set("hadoop.ssl.hostname.verifier", "DEFAULT");
    // Any protocol beginning with https takes the SSL path; every other protocol uses a plain
    // AuthenticatedURL.
    if (StringUtils.startsWith(jmxURL.getProtocol(), "https")) {
      SSLFactory sslFactory = new SSLFactory(SSLFactory.Mode.CLIENT, conf);
      try {
        sslFactory.init();
      } catch (Exception e) {
        throw new ServletException("Failed to init SSLFactory", e);
      }
      authenticatedURL = new AuthenticatedURL(null, sslFactory);
    } else {
      authenticatedURL = new AuthenticatedURL();
    }
    String principal = filterConfig.getInitParameter(JMX_AUTH_PRINCIPAL);
    String keytab = filterConfig.getInitParameter(JMX_AUTH_KEYTAB);
    try {
      conf.set("hadoop.security.authentication", "kerberos");
      // Maps one- and two-component principals to their first component.
      conf.set("hadoop.security.auth_to_local", "RULE:[1:$1] RULE:[2:$1] DEFAULT");
      // Sets UGI's process-wide configuration before the keytab login. The resulting login user is
      // the identity used for every later refresh.
      UserGroupInformation.setConfiguration(conf);
      UserGroupInformation.loginUserFromKeytab(principal, keytab);
      ugi = UserGroupInformation.getLoginUser();
    } catch (IOException e) {
      throw new ServletException("Failed to loginUserFromKeytab", e);
    }
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
    HttpServletRequest hsreq = (HttpServletRequest)request;
    String servletPath = hsreq.getServletPath();
    // A prefix test, so /jmx and any path starting with it qualify.
    if (!StringUtils.startsWith(servletPath, "/jmx")) {
      filterChain.doFilter(request, response);
      return;
    }
    Cookie[] cookies = hsreq.getCookies();
    if (cookies != null && cookies.length != 0) {
      for (Cookie cookie: cookies) {
        // A client-supplied hadoop.auth cookie wins, and the cached cookie is not added.
        if (StringUtils.equals(cookie.getName(), HADOOP_AUTH_COOKIE_NAME)) {
          filterChain.doFilter(request, response);
          return;
        }
      }
    }
    // Refresh errors are only logged. The request proceeds with the previous cookie if one exists,
    // or unchanged if none was ever obtained.
    try {
      checkAndRefreshCookie();
    } catch (IOException e) {
      LOG.error("Failed to checkAndRefreshCookie", e);
    }

    if (this.cookie == null) {
      filterChain.doFilter(request, response);
      return;
    }
    // An effectively final copy for the anonymous class. cookie inside it is the field, read at
    // each getCookies call.
    final Cookie[] requestCookies = cookies;
    HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(hsreq) {
      @Override
      public Cookie[] getCookies() {
        final Cookie[] newCookies;
        // Example: two client cookies give a three-element array with hadoop.auth last; no client
        // cookies give a one-element array.
        if (requestCookies == null) {
          newCookies = new Cookie[1];
        } else {
          newCookies = new Cookie[requestCookies.length + 1];
          for (int i = 0; i < requestCookies.length; i++) {
            newCookies[i] = requestCookies[i];
          }
        }
        newCookies[newCookies.length - 1] = cookie;
        return newCookies;
      }
    };
    filterChain.doFilter(wrapper, response);
  }

  private void checkAndRefreshCookie() throws IOException {
    // The unlocked check lets most requests skip the lock. The repeat inside the lock stops
    // threads that queued behind a successful refresh from refreshing again.
    if (System.currentTimeMillis() - refreshTime < MAX_REFRESH_TIME) {
      return;
    }
    synchronized (lock) {
      if (System.currentTimeMillis() - refreshTime < MAX_REFRESH_TIME) {
        return;
      }
      // Renews the keytab login if its TGT needs it before acting as that user.
      ugi.checkTGTAndReloginFromKeytab();
      ugi.doAs(new PrivilegedAction<Void>() {
        @Override
        public Void run() {
          refreshCookie();
          return null;
        }
      });
    }
  }
  private void refreshCookie() {
    LOG.info("Start refresh cookie by {}", jmxURL);
    HttpURLConnection conn = null;
    try {
      // A new token each time, so isSet reflects only this fetch.
      token = new AuthenticatedURL.Token();
      conn = authenticatedURL.openConnection(jmxURL, token);
      conn.setConnectTimeout(AUTH_CONNECT_TIMEOUT);
      conn.connect();
      // refreshTime advances only when a token arrives. A failed fetch is therefore retried on the
      // next qualifying /jmx request.
      if (token.isSet()) {
        LOG.info("New token is set.");
        Cookie newCookie = new Cookie(HADOOP_AUTH_COOKIE_NAME, token.toString());
        cookie = newCookie;
        refreshTime = System.currentTimeMillis();
      } else {
        LOG.error("Token is not set, some error happens.");
      }
    } catch (Exception e) {
      LOG.error("Failed to open {}", jmxURL, e);
    } finally {
      if (conn != null) {
        try {
          conn.disconnect();
        } catch (Exception e2) {
          //do nothing.
        }
      }
    }
  }

  @Override
  public void destroy() {
  }
}
