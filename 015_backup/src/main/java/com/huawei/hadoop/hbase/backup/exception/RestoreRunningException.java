package com.huawei.hadoop.hbase.backup.exception;

import java.io.IOException;

/**
 * This class represents a restore running exception
 * It is thrown when restore thread is running, and we want to start a same thread.
 *
 */
public class RestoreRunningException extends IOException {
  /**
   * Extends IOException, so callers that already catch IOException also catch this without a
   * separate clause.
   */
  private static final long serialVersionUID = 1L;

  public RestoreRunningException() {
    super();
  }

  public RestoreRunningException(String MSG) {
    super(MSG);
  }

  public RestoreRunningException(String MSG, Throwable cause) {
    super(MSG, cause);
  }

  public RestoreRunningException(Throwable cause) {
    super(cause);
  }
}
