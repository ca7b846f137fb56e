/*
 * Accepts a region server heartbeat sent as JSON or plain text, records it through the shared
 * servlet, and replies with the servlet's current metric collect rule model. Any failure is handed
 * to processException, which throws a 403, 400 or 503 response.
 */
package com.huawei.hadoop.hbase.metric;

import com.huawei.hadoop.hbase.metric.model.RegionServerModel;

import javax.servlet.http.HttpServletRequest;

import org.apache.hbase.thirdparty.javax.ws.rs.Consumes;
import org.apache.hbase.thirdparty.javax.ws.rs.POST;
import org.apache.hbase.thirdparty.javax.ws.rs.Produces;
import org.apache.hbase.thirdparty.javax.ws.rs.core.Context;
import org.apache.hbase.thirdparty.javax.ws.rs.core.MediaType;
import org.apache.hbase.thirdparty.javax.ws.rs.core.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartBeatResource
    extends BaseResource {

  private static final Logger LOG = LoggerFactory.getLogger(HeartBeatResource.class);

  @POST
  @Consumes({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  @Produces(MediaType.APPLICATION_JSON)
  public Response post(RegionServerModel servletRegionServerModel,
      @Context HttpServletRequest request) {
    try {
      LOG.info("Received heartbeat report from {}", servletRegionServerModel.getServerName());
      // The business IP is overwritten with the caller's remote address before the report is
      // stored, so any value sent in the body is replaced.
      servletRegionServerModel.setBusinessIp(request.getRemoteAddr());
      servlet.reportRS(servletRegionServerModel);
      return Response.ok(servlet.getMetricCollectRuleModel()).build();
    } catch (Exception e) {
      // processException always throws, so the error leaves as a WebApplicationException rather
      // than through this return.
      return processException(e);
    }
  }
}
