/*
 * Static helpers around a TransferZooKeeperWatcher: take the transfer lock, watch the backup lock
 * and lastbackup nodes, read stored results, and record a transfer's outcome while releasing the
 * lock.
 */
package com.huawei.hadoop.hbase.backup.zookeeper;

import com.huawei.hadoop.hbase.backup.BackupResult;
import com.huawei.hadoop.hbase.backup.transfer.TransferResult;

import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.zookeeper.KeeperException;

public class TransferZooKeeper {

  /**
   * 创建transfer锁节点并监控
   */
  public static boolean tryTransferLockAndWatch(TransferZooKeeperWatcher watcher)
      throws KeeperException {
    // Returns true when this call created the ephemeral lock and false when it already exists;
    // ZooKeeper removes the node when the owning session ends.
    return ZKUtil.createEphemeralNodeAndWatch(watcher, watcher.getTransferLock(), null);
  }

  /**
   * 监控backup锁节点和lastBackup节点
   * @param watcher
   * @throws KeeperException
   */
  public static void watchBackupNode(TransferZooKeeperWatcher watcher) throws KeeperException {
    // ZooKeeper watches fire once, so this must be called again after each event to keep the
    // listener informed.
    ZKUtil.getDataAndWatch(watcher, watcher.getLock());
    ZKUtil.getDataAndWatch(watcher, watcher.getLastBackup());
  }

  public static boolean checkNodeExist(TransferZooKeeperWatcher watcher, String node)
      throws KeeperException {
    return ZKUtil.checkExists(watcher, node) != -1;
  }

  public static TransferResult getTransferResult(TransferZooKeeperWatcher watcher)
      throws KeeperException, InterruptedException {
    // Null data gives a null result rather than a parse attempt.
    byte[] content = ZKUtil.getData(watcher, watcher.getTransferResult());
    return content == null ? null : TransferResult.initTransferResult(content);
  }

  public static BackupResult getBackupResult(TransferZooKeeperWatcher watcher)
      throws KeeperException, InterruptedException {
    byte[] content = ZKUtil.getData(watcher, watcher.getLastBackup());
    return content == null ? null : BackupResult.getBackupResult(content);
  }

  public static String getLastSuccessTransfer(TransferZooKeeperWatcher watcher)
      throws KeeperException, InterruptedException {
    // The path is stored as string bytes by recordTransfer.
    byte[] lastSuccessfulTransfer = ZKUtil.getData(watcher, watcher.getTransferRecord());
    return lastSuccessfulTransfer == null ? null : Bytes.toString(lastSuccessfulTransfer);
  }

  /**
   * 记录transfer结果并删除锁，成功时记录备份路径
   * @param watcher
   * @param transferResult
   * @throws KeeperException
   */
  public static void recordTransfer(TransferZooKeeperWatcher watcher, TransferResult transferResult)
      throws KeeperException {
    // A null result changes nothing, so the lock is kept.
    if (transferResult != null) {
      List<ZKUtil.ZKUtilOp> ops = new LinkedList<ZKUtil.ZKUtilOp>();
      ops.add(ZKUtil.ZKUtilOp.deleteNodeFailSilent(watcher.getTransferLock()));
      ops.add(ZKUtil.ZKUtilOp
          .setData(watcher.getTransferResult(), transferResult.getTransferResultBytesValue()));
      if (transferResult.isSuccess()) {
        ops.add(ZKUtil.ZKUtilOp
            .setData(watcher.getTransferRecord(), Bytes.toBytes(transferResult.getBackupPath())));
      }
      // The lock deletion and the writes go as one multi request with no sequential fallback, so
      // they succeed or fail together; a missing lock is tolerated by deleteNodeFailSilent. The
      // lock deletion is what lets BackupAndTransferNodeListener report the transfer finished.
      ZKUtil.multiOrSequential(watcher, ops, false);
    }
  }
}
