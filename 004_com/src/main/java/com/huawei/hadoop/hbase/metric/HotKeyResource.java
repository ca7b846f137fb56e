/*
 * Accepts a hot key report from a region server as JSON or plain text, and passes it to the shared
 * servlet after checking the sender. It answers with the current metric collect rule model, and
 * routes any failure through processException, which throws a 403, 400 or 503 response.
 */
package com.huawei.hadoop.hbase.metric;

import com.huawei.hadoop.hbase.metric.model.ReportHotKeyList;

import javax.servlet.http.HttpServletRequest;

import org.apache.hbase.thirdparty.javax.ws.rs.Consumes;
import org.apache.hbase.thirdparty.javax.ws.rs.POST;
import org.apache.hbase.thirdparty.javax.ws.rs.Produces;
import org.apache.hbase.thirdparty.javax.ws.rs.core.Context;
import org.apache.hbase.thirdparty.javax.ws.rs.core.MediaType;
import org.apache.hbase.thirdparty.javax.ws.rs.core.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HotKeyResource extends BaseResource {
  private static final Logger LOG = LoggerFactory.getLogger(HotKeyResource.class);

  @POST
  @Consumes({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  @Produces(MediaType.APPLICATION_JSON)
  public Response post(ReportHotKeyList hotKeyList,
      @Context HttpServletRequest request) {
    try {
      LOG.info("Received hotkey metric report from {}", hotKeyList.getServerName());
      // The remote address and the reported server name are checked first. If this throws,
      // reportHotKeys is never called and the exception becomes the error response.
      servlet.checkRsMap(request.getRemoteAddr(),hotKeyList.getServerName());
      servlet.reportHotKeys(hotKeyList);
      return Response.ok(servlet.getMetricCollectRuleModel()).build();
    } catch (Exception e) {
      return processException(e);
    }
  }
}
