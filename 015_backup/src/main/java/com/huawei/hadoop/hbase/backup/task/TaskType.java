/*
 * Lists the two task kinds, whose toString gives the lowercase text "backup" or "restore".
 */
package com.huawei.hadoop.hbase.backup.task;

/**
 * Backup task type
 */
public enum TaskType {
  BACKUP("backup"),
  RESTORE("restore");

  private String taskType;

  private TaskType(String taskTyoe) {
    this.taskType = taskTyoe;
  }

  public String toString() {
    return taskType;
  }
}
