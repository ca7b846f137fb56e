/*
 * Carries the outcome of a backup operation: a success flag, a details message and, with the
 * three-argument constructor, a backup name. The two-argument constructor leaves the name null.
 * Success and details can be reset after construction, but the name cannot.
 */
package com.huawei.hadoop.hbase.tools.backup;

public class HBaseBackupResult {
  private boolean success;
  private String details;
  private String backupName;

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public HBaseBackupResult(boolean success, String details) {
    this.success = success;
    this.details = details;
  }

  public HBaseBackupResult(boolean success, String details, String backupName) {
    this.success = success;
    this.details = details;
    this.backupName = backupName;
  }

  public String getDetails() {
    return details;
  }

  public void setDetails(String details) {
    this.details = details;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getBackupName() {
    return backupName;
  }
}
