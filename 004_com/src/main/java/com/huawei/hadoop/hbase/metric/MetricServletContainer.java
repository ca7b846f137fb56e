/*
 * Wraps the Jersey servlet container so that, when HBase security is enabled, each request is
 * checked against the super users before Jersey dispatches it; with security off, every request
 * goes straight through.
 */
package com.huawei.hadoop.hbase.metric;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.security.AccessDeniedException;
import org.apache.hadoop.hbase.security.Superusers;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hbase.thirdparty.org.glassfish.jersey.server.ResourceConfig;
import org.apache.hbase.thirdparty.org.glassfish.jersey.servlet.ServletContainer;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RESTful servlet container that only serves super users when HBase security is enabled.
 */
@InterfaceAudience.Private
public class MetricServletContainer extends ServletContainer {
  private static final Logger LOG = LoggerFactory.getLogger(MetricServletContainer.class);

  public MetricServletContainer(ResourceConfig config) {
    super(config);
  }

  @Override
  public void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // getInstance throws if MetricServlet was never created or has been stopped, so in that state
    // every request fails here before reaching any resource.
    MetricServlet servlet = MetricServlet.getInstance();
    Configuration conf = servlet.getConfiguration();

    LOG.info("Service user:{}", request.getRemoteUser());
    if (User.isHBaseSecurityEnabled(conf)) {
      // The identity is the remote user the servlet container reports for the request; this method
      // checks no other credential.
      UserGroupInformation ugi = UserGroupInformation.createRemoteUser(request.getRemoteUser());
      // check whether user is a super user
      if (!Superusers.isSuperUser(User.create(ugi))) {
        // AccessDeniedException is an IOException, so it leaves service as a declared exception
        // and the container handles it, not processException.
        throw new AccessDeniedException("Service for super users only");
      }
    }

    super.service(request, response);
  }
}
