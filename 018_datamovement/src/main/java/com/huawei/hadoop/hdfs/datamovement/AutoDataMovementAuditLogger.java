package com.huawei.hadoop.hdfs.datamovement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit log of the data movement tool: one line per event (tool start and end, and every path an
 * action handled) on the logger named after this class, so it can be routed to its own file.
 */
public final class AutoDataMovementAuditLogger {
  private static final Logger AUDIT_LOG =
      LoggerFactory.getLogger(AutoDataMovementAuditLogger.class);

  private AutoDataMovementAuditLogger() {
  }

  public static void logAuditEvent(boolean success, String message,
      String actionType, String src, String dst) {
    AUDIT_LOG.info("allowed={}\tcmd={}\tsrc={}\tdst={}\tmessage={}", success,
        actionType, src, dst, message);
  }
}
