/*
 * Groups the hot key models reported by one region server under that server's name for JSON
 * exchange; putHotKey lets the list be filled one region at a time.
 */
package com.huawei.hadoop.hbase.metric.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 上报的热key列表模型类
 *
 */
public class ReportHotKeyList {

  @JsonProperty("hotKeys")
  private List<HotKeyModel> hotKeys;

  @JsonProperty("serverName")
  private String serverName;

  public ReportHotKeyList() {

  }

  /**
   * Leaves hotKeys null until putHotKey or setHotKeys runs.
   */
  public ReportHotKeyList(String serverName) {
    this.serverName = serverName;
  }

  public ReportHotKeyList(List<HotKeyModel> hotKeys, String serverName) {
    this.hotKeys = hotKeys;
    this.serverName= serverName;
  }

  public List<HotKeyModel> getHotKeys() {
    return hotKeys;
  }

  public void setHotKeys(List<HotKeyModel> hotKeys) {
    this.hotKeys = hotKeys;
  }

  public String getServerName() {
    return serverName;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  /**
   * Creates the list on first use and appends without checking, so duplicates for the same region
   * stay as separate entries.
   */
  public void putHotKey(HotKeyModel hotKeyModel) {
    if(hotKeys == null) {
      hotKeys = new ArrayList<>();
    }
    hotKeys.add(hotKeyModel);
  }

  @Override
  public String toString() {
    return "ReportHotKeyList{" +
        "hotKeys=" + hotKeys +
        ", serverName='" + serverName + '\'' +
        '}';
  }
}
