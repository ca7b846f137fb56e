/*
 * Builds the ZooKeeper znode paths for backup transfers under the backup base node and creates the
 * persistent ones on construction. The constructor reads each path from configuration, with a
 * default child name. It then creates the transfer node and its result and record children. The
 * lock path is only computed and exposed through its getter.
 */
package com.huawei.hadoop.hbase.backup.zookeeper;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.zookeeper.KeeperException;

public class TransferZooKeeperWatcher extends BackupZooKeeperWatcher {
  private String transfer;
  private String transferLock;
  private String transferResult;
  private String transferRecord;

  /**
   * The node names must be set before createBaseZNodes runs, because creation reads the paths
   * through the getters.
   */
  public TransferZooKeeperWatcher(Configuration conf, String identifier, Abortable abortable)
      throws IOException, KeeperException {
    super(conf, identifier, abortable);
    setNodeNames(conf);
    createBaseZNodes();
  }

  /**
   * With default names and a base node of /b, transfer is /b/transfer, and lock, result and record
   * become /b/transfer/lock, /b/transfer/result and /b/transfer/record.
   */
  private void setNodeNames(Configuration conf) {
    setTransfer(ZNodePaths.joinZNode(getBackupBaseNode(),
        conf.get("hbase.huawei.zk.bk.transfer", "transfer")));
    setTransferLock(ZNodePaths.joinZNode(getTransfer(),
        conf.get("hbase.huawei.zk.bk.transfer.lock", "lock")));
    setTransferResult(ZNodePaths.joinZNode(getTransfer(),
        conf.get("hbase.huawei.zk.bk.transfer.result", "result")));
    setTransferRecord(ZNodePaths.joinZNode(getTransfer(),
        conf.get("hbase.huawei.zk.bk.last.success.transfer", "record")));
  }

  /**
   * The transfer node is created first because ZooKeeper needs a parent before its children. Nodes
   * that already exist are left as they are.
   */
  private void createBaseZNodes() throws KeeperException {
    ZKUtil.createAndFailSilent(this, getTransfer());
    ZKUtil.createAndFailSilent(this, getTransferResult());
    ZKUtil.createAndFailSilent(this, getTransferRecord());
  }

  public String getTransfer() {
    return transfer;
  }

  private void setTransfer(String transfer) {
    this.transfer = transfer;
  }

  public String getTransferLock() {
    return transferLock;
  }

  private void setTransferLock(String transferLock) {
    this.transferLock = transferLock;
  }

  public String getTransferResult() {
    return transferResult;
  }

  private void setTransferResult(String transferResult) {
    this.transferResult = transferResult;
  }

  public String getTransferRecord() {
    return transferRecord;
  }

  private void setTransferRecord(String transferRecord) {
    this.transferRecord = transferRecord;
  }
}
