/*
 * Jackson model of one region server with host, port and full server name, plus an optional
 * business IP that only the two-value constructor sets.
 */
package com.huawei.hadoop.hbase.metric.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.hadoop.hbase.metric.util.MetricUtils;

/**
 * region server信息的model类
 *
 */
public class RegionServerModel {

  @JsonProperty("host")
  private String host;

  private String businessIp;

  @JsonProperty("port")
  private long port;

  @JsonProperty("serverName")
  private String serverName;

  public RegionServerModel() {

  }

  /**
   * Derives host and port from serverName through MetricUtils and keeps the given IP as
   * businessIp; serverName has no setter, so it is fixed by whichever constructor runs.
   */
  public RegionServerModel(String ip, String serverName) {
    this.businessIp = ip;
    this.host = MetricUtils.getServerHost(serverName);
    this.port = MetricUtils.getServerPort(serverName);
    this.serverName = serverName;
  }

  /**
   * Leaves businessIp null.
   */
  public RegionServerModel(String host, long port, String serverName) {
    this.host = host;
    this.port = port;
    this.serverName = serverName;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getBusinessIp() {
    return businessIp;
  }

  public void setBusinessIp(String businessIp) {
    this.businessIp = businessIp;
  }

  public long getPort() {
    return port;
  }

  public void setPort(long port) {
    this.port = port;
  }

  public String getServerName() {
    return serverName;
  }

  @Override
  public String toString() {
    return "RegionServerModel{" +
        "host='" + host + '\'' +
        ", businessIp='" + businessIp + '\'' +
        ", port=" + port +
        ", serverName='" + serverName + '\'' +
        '}';
  }
}
