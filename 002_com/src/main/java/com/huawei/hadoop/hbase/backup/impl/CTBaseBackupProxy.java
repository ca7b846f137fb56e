package com.huawei.hadoop.hbase.backup.impl;

import com.huawei.hadoop.hbase.tools.backup.AbstractHBaseBackup;
import com.huawei.hadoop.hbase.tools.backup.HBaseBackupResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Hands the CTBase part of a backup or recovery to the CTBase backup implementation when one is
 * installed; without one there are no CTBase tables and nothing is done.
 */
public class CTBaseBackupProxy {
  private final AbstractHBaseBackup ctbaseBackup;

  public CTBaseBackupProxy() {
    this(null);
  }

  public CTBaseBackupProxy(AbstractHBaseBackup ctbaseBackup) {
    this.ctbaseBackup = ctbaseBackup;
  }

  public List<String> listTables(Configuration conf) throws IOException {
    if (null == ctbaseBackup) {
      return new ArrayList<>();
    }
    return ctbaseBackup.listTables(conf, null, false, null);
  }

  public HBaseBackupResult fullBackup(int taskId, String backupName, List<String> tables,
      Configuration conf) throws IOException {
    if (null == ctbaseBackup) {
      return new HBaseBackupResult(true, "", backupName);
    }
    return ctbaseBackup.createsnapshot(taskId, backupName, tables, conf);
  }

  public HBaseBackupResult restore(String taskId, Path dataPath, List<String> tables,
      Configuration conf) throws IOException {
    if (null == ctbaseBackup) {
      return new HBaseBackupResult(true, "", taskId);
    }
    return ctbaseBackup.restore(taskId, dataPath, tables, conf);
  }
}
