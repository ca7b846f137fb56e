/*
 * Turns a data change on the stop znode into a stop request for BackupAdmin and, when they exist,
 * its backup manager and backup worker.
 */
package com.huawei.hadoop.hbase.backup.zookeeper;

import com.huawei.hadoop.hbase.backup.client.BackupAdmin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.zookeeper.ZKListener;

/**
 * Listener of stop node
 */
public class StopNodeListener extends ZKListener {

    private static final Log LOG = LogFactory.getLog(StopNodeListener.class);

  private BackupAdmin backupAdmin;

  public StopNodeListener(BackupZooKeeperWatcher watcher, BackupAdmin admin) {
    super(watcher);
    backupAdmin = admin;
  }

  @Override
  public void nodeDataChanged(String path) {
    if(path.equals(((BackupZooKeeperWatcher)watcher).getStop())) {
      LOG.warn("Received a stop request.");
      backupAdmin.requestStop();
      // The null checks skip a manager or worker the admin does not hold at that moment, so a stop
      // can arrive at any stage.
      if(null != backupAdmin.getBackupManager()) {
        backupAdmin.getBackupManager().requestStop();
      }
      if(null != backupAdmin.getBackupWorker()) {
        backupAdmin.getBackupWorker().setStop();
      }
    }
  }
}
