/*
 * Holds what is known about one hot region: its names, request count, key range, file sizes, the
 * kind of hotspot and its top row keys as raw bytes. It is built either from plain values or
 * copied from a RegionPeriodReqInfo. hotKeyType and topKeys are filled later by setters, and
 * setTopKeys turns the escaped row strings of RowkeyModel into bytes.
 */
package com.huawei.hadoop.hbase.metric.model;

import com.huawei.hadoop.hbase.metric.analysis.RegionPeriodReqInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * 热点region信息的model类
 *
 */
public class RegionHotInfo {

  private String regionName;

  private String tableName;

  private String serverName;

  private HotKeyType hotKeyType;

  private List<byte[]> topKeys;

  private long requestNum;

  private byte[] regionStartKey;

  private byte[] regionEndKey;

  private long maxFileSize;

  private long storeFileSize;

  /**
   * hot key类型
   *   普通热点，顺序写热点，单个rowkey热点
   */
  public enum HotKeyType {
    //正常热点
    NORMAL("normal"),
    //顺序写热点
    SEQUENTIAL_WRITE("sequentialWrite"),
    //单个rowkey热点
    SINGLE_KEY("singleKey");

    private String hotKeyType;

    HotKeyType(String val) {
      this.hotKeyType = val;
    }
  }

  /**
   * Leaves the key range, file sizes, hot key type and top keys unset, meaning null or 0.
   */
  public RegionHotInfo(String regionName, String tableName, String serverName, long requestNum) {
    this.regionName = regionName;
    this.tableName = tableName;
    this.serverName = serverName;
    this.requestNum = requestNum;
  }

  /**
   * Copies the request count, key range and file sizes from the request info; the key arrays are
   * shared, not copied.
   */
  public RegionHotInfo(RegionPeriodReqInfo reqInfo) {
    this(reqInfo.getRegionName(), reqInfo.getTableName(), reqInfo.getServerName(),
        reqInfo.getRequestCount());
    this.regionStartKey = reqInfo.getRegionStartKey();
    this.regionEndKey = reqInfo.getRegionEndKey();
    this.maxFileSize = reqInfo.getMaxFileSize();
    this.storeFileSize = reqInfo.getStoreFileSize();
  }

  public String getRegionName() {
    return regionName;
  }

  public String getTableName() {
    return tableName;
  }

  public HotKeyType getHotKeyType() {
    return hotKeyType;
  }

  public void setHotKeyType(HotKeyType hotKeyType) {
    this.hotKeyType = hotKeyType;
  }

  public List<byte[]> getTopKeys() {
    return topKeys;
  }

  /**
   * Appends rather than replaces: each call adds the decoded rows to any already present and
   * creates the list on first use; Bytes.toBytesBinary turns \xNN escapes in the row text back
   * into raw bytes, so "a\x01" becomes two bytes.
   */
  public void setTopKeys(List<RowkeyModel> rowkeyModels) {
    if(topKeys == null) {
      topKeys = new ArrayList<>();
    }
    rowkeyModels.forEach(rm -> topKeys.add(Bytes.toBytesBinary(rm.getRow())));
  }

  public long getRequestNum() {
    return requestNum;
  }

  public byte[] getRegionStartKey() {
    return regionStartKey;
  }

  public void setRegionStartKey(byte[] regionStartKey) {
    this.regionStartKey = regionStartKey;
  }

  public byte[] getRegionEndKey() {
    return regionEndKey;
  }

  public void setRegionEndKey(byte[] regionEndKey) {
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
   * Prints the region key bounds through Bytes.toStringBinary, so non-printable bytes show as \xNN
   * escapes.
   */
  @Override
  public String toString() {
    return "RegionHotInfo{" +
        "regionName='" + regionName + '\'' +
        ", tableName='" + tableName + '\'' +
        ", serverName='" + serverName + '\'' +
        ", hotKeyType=" + hotKeyType +
        ", topKeys=" + topKeys +
        ", requestNum=" + requestNum +
        ", regionStartKey=" + Bytes.toStringBinary(regionStartKey) +
        ", regionEndKey=" + Bytes.toStringBinary(regionEndKey) +
        ", maxFileSize=" + maxFileSize +
        ", storeFileSize=" + storeFileSize +
        '}';
  }
}
