/*
 * Declares the JAX-RS contract, rooted at the pmUI path, through which a client reads and changes
 * performance-monitoring data: monitor types, services, roles, objects and metrics, customized
 * board displays, threshold configuration, baseline templates and their alarm shielding, SSO
 * session refresh, and real-time metric queries. The interface holds no state and enforces no call
 * order. Each method binds to one HTTP verb and a path relative to pmUI, and takes its input from
 * path segments, query parameters or a request body. Every declared media type is XML except on
 * refreshSsoInfo, which uses JSON.
 */
package com.huawei.hadoop.om.service;

import com.huawei.hadoop.om.common.monitor.ShieldAlarmInfo;
import com.huawei.hadoop.om.common.monitor.bean.BaselineCreateBean;
import com.huawei.hadoop.om.common.monitor.bean.BaselineDataBean;
import com.huawei.hadoop.om.common.monitor.bean.BaselineTemplateBean;
import com.huawei.hadoop.om.common.monitor.bean.BoardDisplayBean;
import com.huawei.hadoop.om.common.monitor.bean.BoardDisplayGroupBean;
import com.huawei.hadoop.om.common.monitor.bean.CustomizeRequestData;
import com.huawei.hadoop.om.common.monitor.bean.Metric;
import com.huawei.hadoop.om.common.monitor.bean.MonitorQueryRequest;
import com.huawei.hadoop.om.common.monitor.bean.MonitorQueryRequestBean;
import com.huawei.hadoop.om.common.monitor.bean.MonitorQueryResult;
import com.huawei.hadoop.om.common.monitor.bean.MonitorQueryResultBean;
import com.huawei.hadoop.om.common.monitor.bean.PmMetricDataBean;
import com.huawei.hadoop.om.model.ListString;
import com.huawei.hadoop.om.model.SsoInfoEntity;
import com.huawei.hadoop.om.model.config.MonitorThresholdConfigurations;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("pmUI")
public  interface PMUIService {
	
	/**
	 * Has no parameters, so nothing from the request body or path is passed to the implementation.
	 */
	@POST
	@Path("/getMintorType")
	@Produces({"application/xml"})
	@Consumes({"application/xml"})
	public ListString getMintorType();
	
	
	/**
	 * The one segment after getServices is bound to strMonitorType, and a request without that
	 * segment does not match this template.
	 */
	@POST
	@Path("/getServices/{strMonitorType}")
	@Produces({"application/xml"})
	@Consumes({"application/xml"})
	public ListString getServices(@PathParam("strMonitorType")String strMonitorType);
	
	
	@POST
	@Path("/getRolesByService/{strService}")
	@Produces({"application/xml"})
	@Consumes({"application/xml"})
	public ListString getRolesByService(@PathParam("strService")String strService);
	
	/**
	 * Same service segment as getRolesByService, but the result is the objects of the service
	 * rather than its roles.
	 */
	@POST
	@Path("/getObjectsByService/{strService}")
	@Produces({"application/xml"})
	@Consumes({"application/xml"})
	public ListString getObjectsByService(@PathParam("strService")String strService);
	
	/**
	 * Returns typed Metric beans instead of plain strings, although the service segment is bound
	 * the same way as in the methods above.
	 */
	@POST
	@Path("/getMetricsByService/{strService}")
	@Produces({"application/xml"})
	@Consumes({"application/xml"})
	public List<Metric> getMetricsByService(@PathParam("strService")String strService);
	
	
	/**
	 * The order of the segments matters: the first is bound to strService and the second to
	 * strRole.
	 */
	@POST
	@Path("/getObjectsByRole/{strService}/{strRole}")
	@Produces({"application/xml"})
	@Consumes({"application/xml"})
	public ListString getObjectsByRole(@PathParam("strService")String strService,@PathParam("strRole")String strRole);

	@POST
	@Path("/getMetricsByRole/{strService}/{strRole}")
	@Produces({"application/xml"})
	@Consumes({"application/xml"})
	public List<Metric>  getMetricsByRole(@PathParam("strService")String strService
			,@PathParam("strRole")String strRole);
	
	@GET
	@Path("/getKeyMetricsByRoles/{strService}")
	@Consumes({"application/xml"})
	public List<Metric> getKeyMetricsByService(@PathParam("strService")String strService);
	
	@GET
	@Path("/getKeyMetricsByRoles/{strService}/{strRole}")
	@Consumes({"application/xml"})
	public List<Metric>	 getKeyMetricsByRoles(@PathParam("strService") String strService,
		@PathParam("strRole") String strRole);
	
	
	/**
	 * Both threshold reads are GETs with no input and return the same
	 * MonitorThresholdConfigurations type, only from different paths.
	 */
	@GET
	@Path("/getMonitorThresholdServicesTopo")
	@Produces({"application/xml"})
	public MonitorThresholdConfigurations getMonitorThresholdServicesTopo();
	

	
	@GET
	@Path("/getMonitorThresholdConfigurations")
	@Produces({"application/xml"})
	public MonitorThresholdConfigurations getMonitorThresholdConfigs();
	
	
	/**
	 * Takes a CustomizeRequestData body and returns the board group to display, while
	 * metricCustomizeSave takes the same body type and returns only a boolean.
	 */
	@POST
	@Path("metricCustomizeData")
	@Produces({"application/xml"})
	@Consumes({"application/xml"})
	public BoardDisplayGroupBean metricCustomizeData(CustomizeRequestData requestData);
	
	@POST
	@Path("metricCustomizeSave")
	@Produces({"application/xml"})
	@Consumes({"application/xml"})
	public boolean  metricCustomizeSave(CustomizeRequestData requestData);

	
	/**
	 * The metric name is a single path segment and the role name comes back as a bare String.
	 */
	@GET
	@Path("/getRoleNameByMetricName/{metricName}")
	@Produces({"application/xml"})
	@Consumes({"application/xml"})
	public String getRoleNameByMetricName(@PathParam("metricName")String metricName);
	
	
	@GET
	@Path("/getTopMetricsByService/{serviceName}")
	@Produces({"application/xml"})
	@Consumes({"application/xml"})
	public List<PmMetricDataBean> getTopMetricsByService(@PathParam("serviceName")String serviceName);
	
	/**
	 * Needs both the service and the metric segments, in that order.
	 */
	@GET
	@Path("/getGroupByMetric/{serviceName}/{metricName}")
	@Produces({"application/xml"})
	@Consumes({"application/xml"})
    public BoardDisplayBean getGroupByMetric(@PathParam("serviceName") String serviceName,
			  								@PathParam("metricName")String metricName);


	@GET
	@Path("/getUnitByMetricName/{metricName}")
	@Produces({"application/xml"})
	@Consumes({"application/xml"})
	public String getUnitByMetricName(@PathParam("metricName")String metricName);

 
	
	/**
	 * Declared as POST although all of its input is the metricName path segment.
	 */
	@POST
	@Path("/getMetricInfoByMetricName/{metricName}")
	@Produces({"application/xml"})
	@Consumes({"application/xml"})
	public BoardDisplayBean getMetricInfoByMetricName(@PathParam("metricName")String metricName);

   
	 /**
	  * Returns BaselineDataBean items, the same type templateApply accepts as its body.
	  */
	 @POST
	 @Path("/baselineMonitorData/{groupID}")
	 @Produces({"application/xml"})
	 @Consumes({"application/xml"})
	 public List<BaselineDataBean> baselineMonitorData(@PathParam("groupID") String groupID);

	 @POST
	 @Path("/baselineTemplateTable/{metricID}")
	 @Produces({"application/xml"})
	 @Consumes({"application/xml"})
	 public List<BaselineTemplateBean> baselineTemplateTable(@PathParam("metricID") String metricID);

	 /**
	  * Unlike the other baseline reads, this returns the chart data as one String rather than a
	  * bean.
	  */
	 @POST
	 @Path("/baselineTemplateChartData/{metricID}/{templateName}")
	 @Produces({"application/xml"})
	 @Consumes({"application/xml"})
	 public String baselineTemplateChartData(@PathParam("metricID") String metricID, 
			 								@PathParam("templateName") String templateName);

	 @POST
	 @Path("/monitorHotDay")
	 @Produces({"application/xml"})
	 @Consumes({"application/xml"})
	 public String monitorHotDay();

	 /**
	  * Returns a BaselineCreateBean, the same type baselineTemplateConfig accepts as its body and
	  * getBaselineData returns.
	  */
	 @POST
	 @Path("/baselineTemplateData/{metricId}/{templateName}")
	 @Produces({"application/xml"})
	 @Consumes({"application/xml"})
	 public BaselineCreateBean baselineTemplateData(@PathParam("metricId") String metricId,
								 				   @PathParam("templateName") String templateName);
 	 
	 @POST
	 @Path("baselineTemplateConfig")
	 @Produces({"application/xml"})
	 @Consumes({"application/xml"})
	 public int baselineTemplateConfig(BaselineCreateBean baselineTemplateConfigBeans);

	 /**
	  * Returns a BaselineTemplateBean list, the same type baselineTemplateTable returns.
	  */
	 @POST
	 @Path("/baselineTemplateDelete/{metricId}/{templateName}")
	 @Produces({"application/xml"})
	 @Consumes({"application/xml"})
	 public List<BaselineTemplateBean> baselineTemplateDelete(@PathParam("metricId") String metricId, 
			 										  @PathParam("templateName") String templateName); 	 

	 @POST
	 @Path("templateApply")
	 @Produces({"application/xml"})
	 @Consumes({"application/xml"})
	 public int templateApply(BaselineDataBean baselineDataBeans);	
 
	 /**
	  * Both inputs are query parameters rather than path segments, so a request that omits one
	  * binds it as null.
	  */
	 @POST
	 @Path("shieldAlarm")
	 @Produces({"application/xml"})
	 @Consumes({"application/xml"})
	 public int shieldAlarm(@QueryParam("metricID") String metricID,@QueryParam("shieldAlarm") String shieldAlarm);

	 @POST
	 @Path("/getBaselineData/{metricID}")
	 @Produces({"application/xml"})
	 @Consumes({"application/xml"})
	 public BaselineCreateBean getBaselineData(@PathParam("metricID") String metricID);
	 
	 @GET
	 @Path("/getBaselineShiledAlarm/{metricId}")
	 @Produces({"application/xml"})
	 public ShieldAlarmInfo getBaselineShiledAlarm(@PathParam("metricId") String metricId);

	 /**
	  * 前端用户登录，session有一定的时长，定时刷新用户的sso session失效时间
	  * @param ssoInfo sso实体类
	  */
	@POST
	@Path("refreshSsoInfo")
	@Consumes({"application/json"})
	@Produces({"application/json"})
	public int refreshSsoInfo(final SsoInfoEntity ssoInfo);
	 
	/**
	 * 实时查询：批量获取MO实时数据
	 * 
	 */
	@POST
	@Path("monitor/queryRealTimeDataList")
	@Consumes({"application/xml"})
	@Produces({"application/xml"})
	public MonitorQueryResult queryRealtimeDataList(final MonitorQueryRequest monitorQueryRequest);
	
	/**
	 * 前端发送一个或多个 指标，OM后台将指标数据批量返回到前端。
	 * 
	 * @param monitorQueryRequest            根据某监控对象身份，需要查询的指标列表
	 */
	@POST
	@Path("monitor/queryRealTimeData")
	@Consumes({"application/xml"})
	@Produces({"application/xml"})
	public MonitorQueryResultBean queryRealtimeData(final MonitorQueryRequestBean monitorQueryRequest);

}
