package com.huawei.hadoop.hbase.backup.exception;

import java.io.IOException;

/**
 * This class represents a backup running exception
 * It is thrown when backup thread is running, and we want to start a same thread.
 *
 */
public class BackupRunningException extends IOException {
  /**
   * Extends IOException, so callers that already catch IOException also catch this without a
   * separate clause.
   */
  private static final long serialVersionUID = 1L;
  public BackupRunningException() {
    super();
  }

  public BackupRunningException(String MSG) {
    super(MSG);
  }

  public BackupRunningException(String MSG, Throwable cause) {
    super(MSG, cause);
  }

  public BackupRunningException(Throwable cause) {
    super(cause);
  }
}
