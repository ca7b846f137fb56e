/*
 * Carries the outcome of one transfer, a success flag and the backup path, and converts it to and
 * from bytes: a boolean byte followed by the path in DataOutputStream's modified UTF-8, read back
 * in the same order.
 */
package com.huawei.hadoop.hbase.backup.transfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransferResult {

  private static final Log LOG = LogFactory.getLog(TransferResult.class.getName());

  private boolean success;

  private String backupPath;

  public TransferResult(boolean result, String backupPath) {
    this.success = result;
    this.backupPath = backupPath;
  }

  /**
   * A path longer than writeUTF's 65535-byte limit raises an IOException that is only logged,
   * leaving just the boolean byte in the result.
   */
  public byte[] getTransferResultBytesValue() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    try {
      dos.writeBoolean(success);
      dos.writeUTF(backupPath);
    } catch (IOException e) {
      LOG.error(e.getMessage(), e);
    }
    return bos.toByteArray();
  }

  /**
   * Returns null for null input or for bytes too short to hold both fields.
   */
  public static TransferResult initTransferResult(byte[] initParam) {
    if (null == initParam) {
      return null;
    }
    ByteArrayInputStream bis = new ByteArrayInputStream(initParam);
    DataInputStream dis = new DataInputStream(bis);
    try {
      boolean result = dis.readBoolean();
      String backupPath = dis.readUTF();
      return new TransferResult(result, backupPath);
    } catch (IOException e) {
      LOG.error(e.getMessage(), e);
      return null;
    }
  }

  public boolean isSuccess() {
    return success;
  }

  public String getBackupPath() {
    return backupPath;
  }
}
