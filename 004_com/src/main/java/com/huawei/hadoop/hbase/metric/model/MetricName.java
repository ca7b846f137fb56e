/*
 * Lists the two request metrics handled, each tied to the string that MetricCollectRuleModel sends
 * as a metric name.
 */
package com.huawei.hadoop.hbase.metric.model;

import org.apache.commons.lang3.StringUtils;

/**
 * 目前关心的metrics
 *
 */
public enum MetricName {
  READ_REQUEST_COUNT("readRequestCount"),
  WRITE_REQUEST_COUNT("writeRequestCount");
  private String metricname;

  MetricName(String val) {
    this.metricname = val;
  }

  public String getMetricname() {
    return metricname;
  }

  /**
   * 根据名称获取指标，找不到返回null
   */
  public static MetricName getMetricName(String name) {
    // Linear, case-sensitive match on the metric string, null-safe through StringUtils.equals; a
    // null or unknown name falls through to null.
    for(MetricName metric : MetricName.values()) {
      if(StringUtils.equals(name, metric.getMetricname())) {
        return metric;
      }
    }
    return null;
  }

}
