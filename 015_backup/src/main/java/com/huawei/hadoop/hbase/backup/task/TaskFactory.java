/*
 * Builds a backup or restore task from its serialized bytes by reading only the leading UTF type
 * name and then passing the whole array to the matching task class; null input or an unreadable
 * prefix yields null.
 */
package com.huawei.hadoop.hbase.backup.task;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Task instance creation factory
 */
public class TaskFactory {

  /**
   * Use to create a task,backup or restore
   * @param initParam
   * @return
   */
  public static Task createTask(byte[] initParam) {
    if (null == initParam) {
      return null;
    }
    ByteArrayInputStream bis = new ByteArrayInputStream(initParam);
    DataInputStream dis = new DataInputStream(bis);

    try {
      // Upper-casing maps a stored name such as "backup" onto the constant BACKUP.
      TaskType type = TaskType.valueOf(dis.readUTF().toUpperCase(Locale.ENGLISH));
      if (TaskType.BACKUP == type) {
        return BackupTask.initTaskInstance(initParam);
      } else if (TaskType.RESTORE == type) {
        return RestoreTask.initTaskInstance(initParam);
      } else {
        return null;
      }
    } catch (IOException e) {
      return null;
    }
  }
}
