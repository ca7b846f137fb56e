/*
 * Holds one HBase disk snapshot in megabytes (total, used, and total minus used) plus the used
 * percentage. Every field defaults to zero, which callers see when collection fails.
 */
package com.huawei.hadoop.fm.monitor.disk;

public class DiskSpaceCollectorData
{
  private long diskspaceM;
  private long diskspaceNonUsedM;
  private long diskspaceUsedM;
  /**
   * Percentage with one decimal place; exceeds 100 when usage exceeds the total.
   */
  private float diskspaceUsedRate;

  public long getDiskspaceM()
  {
    return this.diskspaceM;
  }

  public void setDiskspaceM(long diskspaceM) {
    this.diskspaceM = diskspaceM;
  }

  public long getDiskspaceNonUsedM() {
    return this.diskspaceNonUsedM;
  }

  public void setDiskspaceNonUsedM(long diskspaceNonUsedM) {
    this.diskspaceNonUsedM = diskspaceNonUsedM;
  }

  public long getDiskspaceUsedM() {
    return this.diskspaceUsedM;
  }

  public void setDiskspaceUsedM(long diskspaceUsedM) {
    this.diskspaceUsedM = diskspaceUsedM;
  }

  public float getDiskspaceUsedRate()
  {
    return this.diskspaceUsedRate;
  }

  public void setDiskspaceUsedRate(float diskspaceUsedRate) {
    this.diskspaceUsedRate = diskspaceUsedRate;
  }
}
