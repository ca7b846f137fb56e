/*
 * Jackson model pairing a row key string with a time value; HotKeyModel orders lists by time, and
 * RegionHotInfo decodes row with Bytes.toBytesBinary.
 */
package com.huawei.hadoop.hbase.metric.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * region的rowkey model
 *
 */
public class RowkeyModel {
  @JsonProperty("row")
  private String row;

  @JsonProperty("time")
  private long time;

  public RowkeyModel() {

  }

  /**
   * Stores times as time; the no-argument constructor leaves row null and time 0.
   */
  public RowkeyModel(String row, long times) {
    this.row = row;
    this.time = times;
  }

  public String getRow() {
    return row;
  }

  public void setRow(String row) {
    this.row = row;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  @Override
  public String toString() {
    return "RowkeyModel{" +
        "row='" + row + '\'' +
        ", time=" + time +
        '}';
  }
}
