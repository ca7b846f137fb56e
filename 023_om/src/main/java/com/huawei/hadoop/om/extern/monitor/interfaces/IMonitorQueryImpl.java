/*
 * Declares the query side over stored metric history: lookups for one or several hosts by metric
 * names and a start and end time, with overloads that add an interval argument. It also declares a
 * lookup of a metric's interval and of the host names. Results are maps whose values are lists of
 * rows, either generic maps or BaseMetricInfoBean.
 */
package com.huawei.hadoop.om.extern.monitor.interfaces;

import com.omm.extern.pms.BaseMetricInfoBean;

import java.util.List;
import java.util.Map;

public interface IMonitorQueryImpl {
    Map<String, List<Map<String, Object>>> queryHistoryData(String hostName, List<String> metricNames, long startTime, long endTime);

    Map<String, List<Map<String, Object>>> queryHistoryData(int interval, String hostName, List<String> metricNames, long startTime, long endTime);

    Map<String, List<BaseMetricInfoBean>> queryHistoryBeanData(List<String> hostNames, List<String> metricNames, long startTime, long endTime);

    Map<String, List<BaseMetricInfoBean>> queryHistoryBeanData(int interval, List<String> hostNames, List<String> metricNames, long startTime, long endTime);

    Map<String, List<BaseMetricInfoBean>> queryHistoryBeanDataByTimeSlice(List<String> hostNames, List<String> metricNames, long startTime, long endTime);

    int getIntervalByMetric(String metricName);

    List<String> getHostNames();
}
