/*
 * Relays ZooKeeper events to BackupAndTransferAdmin: deleting the backup lock reports the backup
 * client finished, deleting the transfer lock reports the transfer finished, and creating or
 * changing the lastbackup node reports a finished backup. The watcher must be a
 * TransferZooKeeperWatcher, since every callback casts it.
 */
package com.huawei.hadoop.hbase.backup.zookeeper;

import com.huawei.hadoop.hbase.backup.client.BackupAndTransferAdmin;

import org.apache.hadoop.hbase.zookeeper.ZKListener;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;

/**
 * 监听zookeeper目录下节点变化
 */
public class BackupAndTransferNodeListener extends ZKListener {

  //操作服务
  private BackupAndTransferAdmin transferAdmin;

  public BackupAndTransferNodeListener(ZKWatcher watcher,
      BackupAndTransferAdmin transferAdmin) {
    super(watcher);
    this.transferAdmin = transferAdmin;
  }

  /**
   * 节点删除时，需要考虑两种情况，backupClient执行完成，transfer执行完成
   */
  @Override
  public void nodeDeleted(String path) {
    if (path.equals(((TransferZooKeeperWatcher) watcher).getLock())) {
      transferAdmin.backupClientFinished();
    }
    if (path.equals(((TransferZooKeeperWatcher) watcher).getTransferLock())) {
      transferAdmin.transferFinished();
    }
  }

  /**
   * backup完成时发现lastbackup节点数据变化，触发transfer任务
   *
   * @param path
   */
  @Override
  public void nodeDataChanged(String path) {
    if (path.equals(((TransferZooKeeperWatcher) watcher).getLastBackup())) {
      transferAdmin.backupFinish();
    }
  }

  /**
   * backup完成时发现lastbackup节点变化，触发transfer
   * @param path
   */
  public void nodeCreated(String path) {
    // Handling creation as well as data change means the first write is caught whether or not the
    // lastbackup node already existed.
    if (path.equals(((TransferZooKeeperWatcher) watcher).getLastBackup())) {
      transferAdmin.backupFinish();
    }
  }
}
