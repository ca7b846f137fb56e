/*
 * Accepts a POST of a metric report in JSON or plain text and answers with the current collect
 * rule. It first makes sure the sending server is known, then passes the report to the servlet for
 * analysis, and turns any failure into an error response.
 */
package com.huawei.hadoop.hbase.metric;

import com.huawei.hadoop.hbase.metric.model.ReportMetricList;

import javax.servlet.http.HttpServletRequest;

import org.apache.hbase.thirdparty.javax.ws.rs.Consumes;
import org.apache.hbase.thirdparty.javax.ws.rs.POST;
import org.apache.hbase.thirdparty.javax.ws.rs.Produces;
import org.apache.hbase.thirdparty.javax.ws.rs.core.Context;
import org.apache.hbase.thirdparty.javax.ws.rs.core.MediaType;
import org.apache.hbase.thirdparty.javax.ws.rs.core.Response;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives metric reports from region servers and answers with the metric collect rule.
 */
@InterfaceAudience.Private
public class MetricResource extends BaseResource {
  private static final Logger LOG = LoggerFactory.getLogger(MetricResource.class);

  @POST
  @Consumes({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
  @Produces(MediaType.APPLICATION_JSON)
  public Response post(ReportMetricList reportMetricList, @Context HttpServletRequest request) {
    try {
      // If the report body is null, this call throws a NullPointerException, which the catch below
      // turns into a response.
      LOG.info("Received metric report from {}", reportMetricList.getServerName());
      // The caller's socket address is stored as the IP. Registration only adds an entry when the
      // server is not yet in the map, so a model that an earlier heartbeat stored is kept.
      servlet.checkRsMap(request.getRemoteAddr(), reportMetricList.getServerName());
      servlet.reportMetrics(reportMetricList);
      return Response.ok(servlet.getMetricCollectRuleModel()).build();
    } catch (Exception exc) {
      // Any exception is passed to processException instead of escaping to the container, so the
      // caller gets a response and no rule.
      return processException(exc);
    }
  }
}
