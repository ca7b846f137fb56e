/*
 * Maps the root path of the REST service. Three locator methods hand heartBeat, reportMetric and
 * reportHotKey requests to a new resource object per request. healthCheck replies 200 with no
 * body. Three GET endpoints drain the moved, split and isolated region lists. Each drain empties
 * the matching list in MetricServlet, so a second call returns only the regions recorded since the
 * first.
 */
package com.huawei.hadoop.hbase.metric;

import com.huawei.hadoop.hbase.metric.model.HealedRegionList;

import java.util.List;

import org.apache.hbase.thirdparty.javax.ws.rs.GET;
import org.apache.hbase.thirdparty.javax.ws.rs.Path;
import org.apache.hbase.thirdparty.javax.ws.rs.Produces;
import org.apache.hbase.thirdparty.javax.ws.rs.core.MediaType;
import org.apache.hbase.thirdparty.javax.ws.rs.core.Response;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
@InterfaceAudience.Private
public class RootResource extends BaseResource {
  private static final Logger LOG = LoggerFactory.getLogger(RootResource.class);

  @Path("heartBeat")
  public HeartBeatResource heartbeat() {
    return new HeartBeatResource();
  }

  @Path("reportMetric")
  public MetricResource reportMetric() {
    return new MetricResource();
  }

  @Path("reportHotKey")
  public HotKeyResource reportHotKey() {
    return new HotKeyResource();
  }

  @GET
  @Path("healthCheck")
  public Response healthCheck() {
    try {
      LOG.debug("Metric Controller health check.");
      // Replies 200 with an empty body; reaching this point also shows the caller passed the check
      // in MetricServletContainer.
      return Response.ok().build();
    } catch (Exception exc) {
      return processException(exc);
    }
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("getMovedRegions")
  public Response getMovedRegions() {
    try {
      // Reading the list clears it, so those names are not returned again even if this response
      // never reaches the caller.
      List<String> healedRegionsList = MetricServlet.getInstance().getHealedRegionsList("move");
      // The collect period, 60 unless configured, is sent together with the list.
      return Response.ok(new HealedRegionList(MetricServlet.getInstance().getCollectPeriod(),
              healedRegionsList)).build();
    } catch (Exception exc) {
      return processException(exc);
    }
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("getSplittedRegions")
  public Response getSplittedRegions() {
    try {
      // Same drain and reply as getMovedRegions, using the "split" key that addHealedRegion
      // accepts.
      List<String> healedRegionsList = MetricServlet.getInstance().getHealedRegionsList("split");
      return Response.ok(new HealedRegionList(MetricServlet.getInstance().getCollectPeriod(),
              healedRegionsList)).build();
    } catch (Exception exc) {
      return processException(exc);
    }
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("getIsolatedRegions")
  public Response getIsolatedRegions() {
    try {
      // Same pattern with the "isolate" key; any other key would make getHealedRegionsList throw.
      List<String> healedRegionsList = MetricServlet.getInstance().getHealedRegionsList("isolate");
      return Response.ok(new HealedRegionList(MetricServlet.getInstance().getCollectPeriod(),
              healedRegionsList)).build();
    } catch (Exception exc) {
      return processException(exc);
    }
  }
}
