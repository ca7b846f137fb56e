package com.huawei.hadoop.hbase.metric.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 上报的metric列表模型类
 *
 */
public class ReportMetricList {

  @JsonProperty("metrics")
  private List<ReportMetricModel> metrics;

  @JsonProperty("serverName")
  private String serverName;

  public ReportMetricList() {

  }

  public List<ReportMetricModel> getMetrics() {
    return metrics;
  }

  /**
   * The list is stored by reference; the analyzer appends later reports of the same server to
   * it, so it must be mutable.
   */
  public void setMetrics(List<ReportMetricModel> metrics) {
    this.metrics = metrics;
  }

  public String getServerName() {
    return serverName;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }
}
