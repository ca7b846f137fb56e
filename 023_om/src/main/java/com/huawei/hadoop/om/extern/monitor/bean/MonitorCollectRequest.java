package com.huawei.hadoop.om.extern.monitor.bean;

/**
 * A collection request of the monitor agent: the metric asked for and its context.
 */
public class MonitorCollectRequest {
    private String metricName;

    private CollectContext collectContext;

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public CollectContext getCollectContext() {
        return collectContext;
    }

    public void setCollectContext(CollectContext collectContext) {
        this.collectContext = collectContext;
    }
}
