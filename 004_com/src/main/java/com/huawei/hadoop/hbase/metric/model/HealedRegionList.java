/*
 * Jackson-mapped pair of a period and the region names handled in it, serialized under the keys
 * regions and period.
 */
package com.huawei.hadoop.hbase.metric.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 已处理region列表的model类
 *
 */
public class HealedRegionList {

  @JsonProperty("regions")
  private List<String> regions;

  @JsonProperty("period")
  private long period;

  /**
   * Leaves regions null and period 0 until the setters run.
   */
  public HealedRegionList() {

  }

  /**
   * Keeps the given list itself, not a copy.
   */
  public HealedRegionList(long period, List<String> healedActions) {
    this.period = period;
    this.regions = healedActions;
  }

  public List<String> getRegions() {
    return regions;
  }

  public void setRegions(List<String> regions) {
    this.regions = regions;
  }

  public long getPeriod() {
    return period;
  }

  public void setPeriod(long period) {
    this.period = period;
  }
}
