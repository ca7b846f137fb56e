/*
 * Carries one region's metric together with the region's identity and file sizes, in a form
 * Jackson can read and write. The no-argument constructor and the setters serve deserialization.
 * @JsonProperty fixes the JSON field names, so renaming a Java field leaves the wire format
 * unchanged. The full constructor is the only place here that converts raw row keys to strings.
 */
package com.huawei.hadoop.hbase.metric.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * 上报的region metric model类
 *
 */
public class ReportMetricModel {

  @JsonProperty("metricName")
  private String metricName;

  /**
   * This is a primitive long, so a JSON document that lacks the field leaves it at 0.
   */
  @JsonProperty("metricValue")
  private long metricValue;

  @JsonProperty("regionName")
  private String regionName;

  @JsonProperty("tableName")
  private String tableName;

  @JsonProperty("regionStartKey")
  private String regionStartKey;

  @JsonProperty("regionEndKey")
  private String regionEndKey;

  /**
   * As with metricValue, both sizes read as 0 when the JSON value is missing.
   */
  @JsonProperty("maxFileSize")
  private long maxFileSize;

  @JsonProperty("storeFileSize")
  private long storeFileSize;

  public ReportMetricModel() {

  }

  /**
   * Keys are kept in HBase's printable binary form (Bytes.toStringBinary).
   */
  public ReportMetricModel(String metricName, long metricValue, String regionName,
      String tableName, byte[] startKey, byte[] endKey, long maxFileSize, long storeFileSize) {
    this.metricName = metricName;
    this.metricValue = metricValue;
    this.regionName = regionName;
    this.tableName = tableName;
    // Non-printable bytes become \xNN escapes; for example, the bytes 0x61, 0x00 are stored as
    // a\x00.
    this.regionStartKey = Bytes.toStringBinary(startKey);
    this.regionEndKey = Bytes.toStringBinary(endKey);
    this.maxFileSize = maxFileSize;
    this.storeFileSize = storeFileSize;
  }

  public String getMetricName() {
    return metricName;
  }

  public void setMetricName(String metricName) {
    this.metricName = metricName;
  }

  public long getMetricValue() {
    return metricValue;
  }

  public void setMetricValue(long metricValue) {
    this.metricValue = metricValue;
  }

  public String getRegionName() {
    return regionName;
  }

  public void setRegionName(String regionName) {
    this.regionName = regionName;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getRegionStartKey() {
    return regionStartKey;
  }

  /**
   * Takes the already-encoded string as it is; no Bytes.toStringBinary conversion happens here.
   */
  public void setRegionStartKey(String regionStartKey) {
    this.regionStartKey = regionStartKey;
  }

  public String getRegionEndKey() {
    return regionEndKey;
  }

  public void setRegionEndKey(String regionEndKey) {
    this.regionEndKey = regionEndKey;
  }

  public long getMaxFileSize() {
    return maxFileSize;
  }

  public void setMaxFileSize(long maxFileSize) {
    this.maxFileSize = maxFileSize;
  }

  public long getStoreFileSize() {
    return storeFileSize;
  }

  public void setStoreFileSize(long storeFileSize) {
    this.storeFileSize = storeFileSize;
  }

  /**
   * Lists every field, with the row keys in their escaped form, so the output can be logged
   * without raw bytes.
   */
  @Override
  public String toString() {
    return "ReportMetricModel{" +
        "metricName='" + metricName + '\'' +
        ", metricValue=" + metricValue +
        ", regionName='" + regionName + '\'' +
        ", tableName='" + tableName + '\'' +
        ", regionStartKey='" + regionStartKey + '\'' +
        ", regionEndKey='" + regionEndKey + '\'' +
        ", maxFileSize=" + maxFileSize +
        ", storeFileSize=" + storeFileSize +
        '}';
  }
}
