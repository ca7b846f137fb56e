/*
 * Names the task modes, each carrying the lowercase text that toString returns.
 */
package com.huawei.hadoop.hbase.backup.task;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Backup mode
 */
public enum TaskMode {
  FULL("full"),
  INC("inc"),
  MULTI("multi");

  private String mode;

  private TaskMode(String mode) {
    this.mode = mode;
  }

  /**
   * Matching ignores case, so "FULL" gives FULL; null or empty text throws the "null" message, and
   * "multi" throws like any other unknown text because only "full" and "inc" are accepted.
   */
  public static TaskMode getTaskModeFromString(String mode) throws IllegalArgumentException {
    if (StringUtils.isEmpty(mode)) {
      throw new IllegalArgumentException("The task mode is null.");
    }
    String lowMode = mode.toLowerCase(Locale.ENGLISH);
    if ("full".equals(lowMode)) {
      return FULL;
    }
    else if ("inc".equals(lowMode)) {
      return INC;
    }
    else {
      throw new IllegalArgumentException("The task mode is incorrect. please input 'full' or 'inc'.");
    }
  }

  public String toString() {
    return this.mode;
  }
}
