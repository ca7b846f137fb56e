/*
 * Jackson-mapped pair of a metric level and a metric name, as built by
 * MetricCollectRuleModel.initMetrics with the level "region".
 */
package com.huawei.hadoop.hbase.metric.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 填充上报的metric的名称模型
 * value就是要上报的metric名称
 *
 */
public class MetricModel {

  @JsonProperty("metricLevel")
  private String metricLevel;

  @JsonProperty("metricName")
  private String metricName;

  /**
   * The only constructor takes both values; this class declares no no-argument constructor.
   */
  public MetricModel(String metricLevel, String metricName) {
    this.metricLevel = metricLevel;
    this.metricName = metricName;
  }

  public String getMetricLevel() {
    return metricLevel;
  }

  public void setMetricLevel(String metricLevel) {
    this.metricLevel = metricLevel;
  }

  public String getMetricName() {
    return metricName;
  }

  public void setMetricName(String metricName) {
    this.metricName = metricName;
  }
}
