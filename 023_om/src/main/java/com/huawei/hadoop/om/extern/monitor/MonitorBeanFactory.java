/*
 * Fetches the beans named "defaultMonitorPlugin" and "monitorService" through ContextUtils and
 * casts each to its interface, so a bean of another type throws ClassCastException.
 */
package com.huawei.hadoop.om.extern.monitor;

import com.huawei.hadoop.om.extern.monitor.interfaces.IMonitorQueryAdapter;
import com.huawei.hadoop.om.extern.monitor.interfaces.IMonitorQueryImpl;

public class MonitorBeanFactory {
	
	
	
	public static IMonitorQueryAdapter getDefaultMonitorPlugin()
	{
	   return (IMonitorQueryAdapter) ContextUtils.getBean("defaultMonitorPlugin");
	}
	
	public static IMonitorQueryImpl getMointorService()
	{
	    return (IMonitorQueryImpl)ContextUtils.getBean("monitorService");
	}
}
