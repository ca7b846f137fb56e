/*
 * Jackson model of one region's reported top row keys together with a sequential flag.
 */
package com.huawei.hadoop.hbase.metric.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * region的热点key model类
 *
 */
public class HotKeyModel {

  @JsonProperty("regionName")
  private String regionName;

  @JsonProperty("topKeys")
  private List<RowkeyModel> topKeys;

  @JsonProperty("sequential")
  private boolean sequential;

  public HotKeyModel() {

  }

  /**
   * Leaves topKeys null, so setTopKeys must run before getTopKeys, which sorts that list.
   */
  public HotKeyModel(String regionName) {
    this.regionName = regionName;
  }

  public String getRegionName() {
    return regionName;
  }

  public void setRegionName(String regionName) {
    this.regionName = regionName;
  }

  public List<RowkeyModel> getTopKeys() {
    // Sorts the stored list in place on every call, comparing the second time minus the first
    // after casting each to int, and returns the field itself rather than a copy; for example,
    // times 5 and 9 come back as 9 then 5.
    topKeys.sort((o1, o2) -> (int) o2.getTime() - (int) o1.getTime());
    return topKeys;
  }

  public void setTopKeys(List<RowkeyModel> topKeys) {
    this.topKeys = topKeys;
  }

  public boolean getSequential() {
    return sequential;
  }

  public void setSequential(boolean sequential) {
    this.sequential = sequential;
  }

  @Override
  public String toString() {
    return "HotKeyModel{" +
        "regionName='" + regionName + '\'' +
        ", startKey='" + '\'' +
        ", topKeys=" + topKeys +
        ", sequential=" + sequential +
        '}';
  }
}
