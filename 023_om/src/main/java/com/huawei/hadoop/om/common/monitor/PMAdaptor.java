package com.huawei.hadoop.om.common.monitor;

import com.huawei.hadoop.om.common.monitor.bean.Metric;

import java.util.List;

public interface PMAdaptor {
/**
 * PMAdaptor is Hadoop agnostic interface to get the host monitoring metrics 
 * for all the daemon roles, objects and metrics info.
 */
	List<String> getServices();
	List<String> getRolesByService(String serviceName);
	List<String> getObjectsByService(String serviceName);
	List<Metric> getMetricsByService(String serviceName);
	/**
	 * Roles are looked up within a service, so both names are needed to pick out objects and
	 * metrics.
	 */
	List<String> getObjectsByRole(String serviceName, String roleName);
	List<Metric> getMetricsByRole(String serviceName, String roleName);
}
