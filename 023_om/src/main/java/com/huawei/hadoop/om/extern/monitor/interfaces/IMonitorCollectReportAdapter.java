package com.huawei.hadoop.om.extern.monitor.interfaces;

import com.huawei.hadoop.om.extern.monitor.bean.CollectContext;
import com.huawei.hadoop.om.extern.monitor.bean.MonitorCollectRequest;
import com.huawei.hadoop.om.extern.monitor.table.DataTable;

/**
 * A report plug-in of the monitor agent: collects one report as a table.
 */
public interface IMonitorCollectReportAdapter {
    DataTable collect(MonitorCollectRequest request);

    DataTable collect(String metricName, CollectContext collectContext);
}
