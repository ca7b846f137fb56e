/*
 * Turns exceptions thrown by the REST resource handlers into plain-text HTTP error responses.
 * processException does this by throwing a WebApplicationException on every path, and never
 * returns normally.
 */
package com.huawei.hadoop.hbase.metric;

import org.apache.hadoop.util.StringUtils;
import org.apache.hbase.thirdparty.javax.ws.rs.WebApplicationException;
import org.apache.hbase.thirdparty.javax.ws.rs.core.MediaType;
import org.apache.hbase.thirdparty.javax.ws.rs.core.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseResource {
  private static final Logger LOG = LoggerFactory.getLogger(BaseResource.class);
  private static final String CRLF = "\r\n";
  /**
   * Each resource instance takes the servlet from MetricServlet.getInstance() when it is
   * constructed, and subclasses send their reports through it.
   */
  MetricServlet servlet = MetricServlet.getInstance();

  Class<?> accessDeniedClass;

  public BaseResource() {
    try {
      // The class is loaded by name, so if it is not on the classpath the field stays null and the
      // 403 check below is skipped.
      accessDeniedClass =
          Class.forName("org.apache.hadoop.hbase.security.AccessDeniedException");
    } catch (ClassNotFoundException e) {
      LOG.warn("Initialize AccessDeniedException failed, ", e);
    }
  }

  /**
   * The whole cause chain is checked before the RuntimeException test. For example, a
   * RuntimeException wrapping an AccessDeniedException yields 403, not 400. The 403 body prints
   * the outer exception, not the matched cause.
   */
  protected Response processException(Throwable exp) {
    Throwable curr = exp;

    if (accessDeniedClass != null) {
      // unwrap the cause hierarchy to find an access denied exception
      while (curr != null) {
        if (accessDeniedClass.isAssignableFrom(curr.getClass())) {
          throw new WebApplicationException(
              Response.status(Response.Status.FORBIDDEN)
                  .type(MediaType.TEXT_PLAIN)
                  .entity("Forbidden" + CRLF +
                      StringUtils.stringifyException(exp) + CRLF)
                  .build());
        }
        curr = curr.getCause();
      }
    }

    // Any other RuntimeException becomes 400. Everything else becomes 503, including null: the
    // loop does not run for null, the instanceof test is false, and the body holds only the two
    // line breaks.
    if (exp instanceof RuntimeException) {
      throw new WebApplicationException(
          Response.status(Response.Status.BAD_REQUEST)
              .type(MediaType.TEXT_PLAIN)
              .entity("Bad request" + CRLF +
                  StringUtils.stringifyException(exp) + CRLF)
              .build());
    } else {
      throw new WebApplicationException(
          Response.status(Response.Status.SERVICE_UNAVAILABLE)
              .type(MediaType.TEXT_PLAIN)
              .entity("Unavailable" + CRLF +
                  ((exp != null) ? StringUtils.stringifyException(exp)
                              : "") +
                  CRLF)
              .build());
    }
  }
}
