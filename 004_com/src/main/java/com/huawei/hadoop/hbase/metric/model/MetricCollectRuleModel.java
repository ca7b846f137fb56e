/*
 * Builds the Jackson-mapped rule naming which metrics to collect and at what period, turning each
 * MetricName into a region-level MetricModel.
 */
package com.huawei.hadoop.hbase.metric.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 填充上报的metric的名称模型
 * value就是要上报的metric名称
 *
 */
public class MetricCollectRuleModel {

    @JsonProperty("metrics")
    private List<MetricModel> metrics;

    @JsonProperty("period")
    private long period;

    public MetricCollectRuleModel() {

    }

    /**
     * Converts the names into a new list right away, so metrics never shares the caller's list.
     */
    public MetricCollectRuleModel(long period, List<MetricName> metricNames) {
        this.period = period;
        this.metrics = initMetrics(metricNames);
    }

    public List<MetricModel> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<MetricModel> metrics) {
        this.metrics = metrics;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    /**
     * Keeps input order and makes one MetricModel per entry, each with level "region" and the
     * enum's metric string, e.g. READ_REQUEST_COUNT gives ("region", "readRequestCount"); a null
     * list throws NullPointerException in the loop.
     */
    public static List<MetricModel> initMetrics(List<MetricName> metricNames) {
        List<MetricModel> metrics = new ArrayList<>();
        for(MetricName mn : metricNames) {
            metrics.add(new MetricModel("region", mn.getMetricname()));
        }

        return metrics;
    }
}
