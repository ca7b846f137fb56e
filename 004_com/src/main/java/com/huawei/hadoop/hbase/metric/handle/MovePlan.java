/*
 * Carries one rebalancing decision: the hot region with its server, table, file sizes and row key
 * bounds, the coldest target server and region, and whether to split instead of swapping. Fields
 * start as empty strings, empty key arrays and zero sizes, so a freshly built plan reports
 * isInvalid until the setters fill it.
 */
package com.huawei.hadoop.hbase.metric.handle;

/**
 * split或move region的执行计划
 *
 */
public class MovePlan {

  /**
   * 热点region所在的hbase节点
   */
  private String hotRegionServer;

  /**
   * 热点region
   */
  private String hottestRegion;

  /**
   * 热点region所在的表
   */
  private String hottestRegionTable;

  //热点region的最大文件大小
  private long hottestRegionMaxFileSize = 0;

  //每个region store文件的大小
  private long hottestRegionStoreFileSize = 0;
  //热点region起始rowkey
  private byte[] hottestRegionStartKey = new byte[0];

  //热点region结束的rowkey
  private byte[] hottestRegionEndKey = new byte[0];

  /**
   * 热点region要迁移的目的节点
   */
  private String ColdestRegionServer;

  /**
   * 冷点region，热点region需要与其进行交换
   */
  private String coldestRegion;

  /**
   * 是否应该进行split热点region，true-split 否则进行region交换
   */
  private boolean shouldSplit;

  /**
   * Starts the string fields as empty rather than null so that isInvalid can call isEmpty on a
   * plan nobody has filled yet; without this it would throw NullPointerException; shouldSplit
   * stays false.
   */
  public MovePlan() {
    this.hotRegionServer = "";
    this.hottestRegion = "";
    this.hottestRegionTable = "";
    this.ColdestRegionServer = "";
    this.coldestRegion = "";
  }

  public String getHotRegionServer() {
    return hotRegionServer;
  }

  public void setHotRegionServer(String hotRegionServer) {
    this.hotRegionServer = hotRegionServer;
  }

  public String getHottestRegion() {
    return hottestRegion;
  }

  public void setHottestRegion(String hottestRegion) {
    this.hottestRegion = hottestRegion;
  }

  public String getColdestRegionServer() {
    return ColdestRegionServer;
  }

  /**
   * Writes into the capitalised field ColdestRegionServer, which isInvalid and toString read.
   */
  public void setColdestRegionServer(String coldestRegionServer) {
    ColdestRegionServer = coldestRegionServer;
  }

  public String getColdestRegion() {
    return coldestRegion;
  }

  public void setColdestRegion(String coldestRegion) {
    this.coldestRegion = coldestRegion;
  }

  public boolean isShouldSplit() {
    return shouldSplit;
  }

  public void setShouldSplit(boolean shouldSplit) {
    this.shouldSplit = shouldSplit;
  }

  /**
   * True when the hot server, the hot region or the target server is still empty; the table, the
   * coldest region and the split flag are not part of this check.
   */
  public boolean isInvalid() {
    return hotRegionServer.isEmpty() || hottestRegion.isEmpty() || ColdestRegionServer.isEmpty();
  }

  public String getHottestRegionTable() {
    return hottestRegionTable;
  }

  public void setHottestRegionTable(String hottestRegionTable) {
    this.hottestRegionTable = hottestRegionTable;
  }

  public long getHottestRegionMaxFileSize() {
    return hottestRegionMaxFileSize;
  }

  public void setHottestRegionMaxFileSize(long hottestRegionMaxFileSize) {
    this.hottestRegionMaxFileSize = hottestRegionMaxFileSize;
  }

  public long getHottestRegionStoreFileSize() {
    return hottestRegionStoreFileSize;
  }

  public void setHottestRegionStoreFileSize(long hottestRegionStoreFileSize) {
    this.hottestRegionStoreFileSize = hottestRegionStoreFileSize;
  }

  public byte[] getHottestRegionStartKey() {
    return hottestRegionStartKey;
  }

  /**
   * Keeps the caller's array itself, so later changes to that array show through this plan.
   */
  public void setHottestRegionStartKey(byte[] hottestRegionStartKey) {
    this.hottestRegionStartKey = hottestRegionStartKey;
  }

  public byte[] getHottestRegionEndKey() {
    return hottestRegionEndKey;
  }

  public void setHottestRegionEndKey(byte[] hottestRegionEndKey) {
    this.hottestRegionEndKey = hottestRegionEndKey;
  }

  /**
   * Leaves out the file sizes and the row key bounds.
   */
  @Override
  public String toString() {
    return "MovePlan{" +
        "hotRegionServer='" + hotRegionServer + '\'' +
        ", hottestRegion='" + hottestRegion + '\'' +
        ", hottestRegionTable='" + hottestRegionTable + '\'' +
        ", ColdestRegionServer='" + ColdestRegionServer + '\'' +
        ", coldestRegion='" + coldestRegion + '\'' +
        ", shouldSplit=" + shouldSplit +
        '}';
  }
}
