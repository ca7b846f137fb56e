package com.huawei.hadoop.hbase.metric.util;

import com.huawei.hadoop.hbase.metric.model.MetricName;

import java.util.ArrayList;
import java.util.List;

public class MetricUtils {

  /**
   * Get server identification.
   *
   * @param servername regionserver name
   * @return server identification (host and port)
   */
  public static String getServerIdentification(String servername) {
    // Takes a name such as "rs1,16020,1700000000000" and returns "rs1,16020". A name without a
    // comma throws StringIndexOutOfBoundsException.
    return servername.substring(0, servername.lastIndexOf(","));
  }

  /**
   * Get server host.
   *
   * @param servername regionserver name
   * @return server host
   */
  public static String getServerHost(String servername) {
    // Returns "rs1" for "rs1,16020,1700000000000".
    return servername.substring(0, servername.indexOf(","));
  }

  /**
   * Get server port.
   *
   * @param servername regionserver name
   * @return server port
   */
  public static Long getServerPort(String servername) {
    // Reads the text between the first and last comma, so a name with a single comma gives an
    // empty string and NumberFormatException.
    return Long.parseLong(servername.substring(servername.indexOf(",") + 1,
      servername.lastIndexOf(",")));
  }

  /**
   * Parse metric name from metric names string with ",".
   *
   * @return metric names exist.
   */
  public static List<MetricName> parseMetricNames(String metricNameString) {
    String[] metricStrings = metricNameString.split(",");
    List<MetricName> metricNames = new ArrayList<>();
    for (String metricString : metricStrings) {
      // Unrecognized names are dropped silently, so the list may be shorter than the input.
      MetricName mn = MetricName.getMetricName(metricString);
      if (mn != null) {
        metricNames.add(mn);
      }
    }
    return metricNames;
  }

}
