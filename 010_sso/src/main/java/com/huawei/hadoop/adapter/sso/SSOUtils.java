/*
 * Helpers shared by the filters: a debug dump of a request, a session attribute read that swallows
 * failures, and a request wrapper that makes a request appear to carry a user.name parameter. The
 * JMX filters use the wrapper to give a fixed user to requests that arrived without one.
 */
package com.huawei.hadoop.adapter.sso;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  SSOUtils {
  private static final Logger LOG = LoggerFactory.getLogger(SSOUtils.class);
  public static final String USER_NAME_KEY = "user.name";
  public static final String USER_NAME_VALUE = "omm";
  public static final String USER_NAME_PREFIX = "user.name=";


  /**
   * Logs the request line details and each header except Cookie, and only at debug level. Any
   * Throwable raised while walking the headers is logged and swallowed, so this logging cannot
   * fail the request.
   */
  public static void logRequestMsg(HttpServletRequest request){
    if(!LOG.isDebugEnabled()){
      return;
    }
    LOG.debug("getMethod: {}", request.getMethod());
    LOG.debug("getServletPath: {}", request.getServletPath());
    LOG.debug("getQueryString: {}", request.getQueryString());
    LOG.debug("getProtocol: {}", request.getProtocol());
    LOG.debug("getAuthType: {}", request.getAuthType());
    LOG.debug("getRemoteUser: {}", request.getRemoteUser());
    LOG.debug("getRequestURL: {}", request.getRequestURL());

    try {
      Enumeration<String> enumeration = request.getHeaderNames();
      while (enumeration.hasMoreElements()){
        String name = enumeration.nextElement();
        if(StringUtils.equals(name, "Cookie")){
          continue;
        }
          LOG.debug("getHeader: {} -> {}", name, request.getHeader(name));
      }
    } catch (Throwable t){
      LOG.debug("ERROR.", t);
    }
  }

  /**
   * Returns null both when the attribute is absent and when reading it throws, including a null
   * session. Callers cannot tell these cases apart.
   */
  public static Object getSessionAttribute(HttpSession session, String attributeName){
    Object obj = null;
    try {
      obj = session.getAttribute(attributeName);
    } catch (Exception e){
      LOG.debug("Failed to get session attribute", e);
    }
    return obj;
  }

  /**
   * get http servlet request with static user
   *
   * @param hsreq hsreq
   * @return HttpServletRequest
   */
  public static HttpServletRequest getRequestWithStaticUser(HttpServletRequest hsreq) {
    // Uses the fixed USER_NAME_VALUE as the user.
    return getRequestWithStaticUser(hsreq, USER_NAME_VALUE);
  }

  /**
   * get http servlet request with static user
   *
   * @param hsreq hsreq
   * @param staticUser staticUser
   * @return HttpServletRequest
   */
  public static HttpServletRequest getRequestWithStaticUser(HttpServletRequest hsreq, final String staticUser) {

    // A caller-supplied non-blank user.name always wins: the original request is returned
    // untouched.
    if(StringUtils.isNotBlank(hsreq.getParameter(USER_NAME_KEY))){
      return hsreq;
    }

    LOG.debug("Wrap Request {} With Static User {}", hsreq, staticUser);
    // Only getParameter and getQueryString report the added user. Every other parameter accessor
    // falls through to the wrapped request.
    HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(hsreq){
      @Override
      public String getParameter(String name) {
        if(USER_NAME_KEY.equals(name)){
          return staticUser;
        } else {
          return super.getParameter(name);
        }
      }

      @Override
      public String getQueryString() {
        String queryString = super.getQueryString();
        String addedToken = USER_NAME_PREFIX + staticUser;
        // Example: a query "a=1" becomes "a=1&user.name=" followed by the user. A null or blank
        // query becomes just "user.name=" followed by the user.
        if(StringUtils.isBlank(queryString)){
          return addedToken;
        } else {
          return queryString + "&" + addedToken;
        }
      }
    };
    return wrapper;
  }

}
