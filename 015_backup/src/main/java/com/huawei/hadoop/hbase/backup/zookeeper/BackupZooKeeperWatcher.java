/*
 * Connects to ZooKeeper and derives, from configuration, the full path of each znode that backup
 * and restore use, then creates the persistent ones. The constructor runs the parent connection,
 * then setNodeNames, then createBaseZNodes. Setters are private, so paths stay fixed once built
 * and other classes only read them, as the listeners do when matching event paths.
 */
package com.huawei.hadoop.hbase.backup.zookeeper;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.zookeeper.KeeperException;

/**
 * Zookeeper watcher holding the backup znode paths
 */
public class BackupZooKeeperWatcher extends ZKWatcher {

  //Backup and restore base path
  private String backupBaseNode;

  //Task lock
  private String lock;

  //Task information
  private String task;

  /**
   * Path only; createBaseZNodes does not create this node.
   */
  private String mrWorkDir;

  //Task type:backup or restore
  private String taskType;

  //Task record information
  private String record;

  //time stamp for task backup pair<lastBackUp time,time stamp while backup>
  private String timeStamp;

  //Stop task flag
  private String stop;

  /**
   * Path for the task state, configured by hbase.huawei.backup.zk.state; it is not created here.
   */
  private String taskState;

  //backup output path
  private String output;

  //table name and created time
  private String tableCreatedTime;

  //Stop task lock
  private String stopLock;

  //lastbackup relative
  private String lastBackup;

  /**
   * The false argument asks ZKWatcher not to create HBase's own base znode.
   */
  public BackupZooKeeperWatcher(Configuration conf, String descriptor, Abortable abortable)
      throws IOException, KeeperException {
    super(conf, descriptor, abortable, false);
    // Names must be set first, because createBaseZNodes reads them through the getters and would
    // otherwise pass null paths.
    setNodeNames(conf);
    createBaseZNodes();
  }

  /**
   * With no base node configured the root is "/" plus the parent name, "/hwbackup" by default;
   * with base "/x" it becomes "/x/hwbackup". Every other node is joined under that root, so the
   * default lock is "/hwbackup/lock".
   */
  private void setNodeNames(Configuration conf) {
    String backupBaseZNode = conf.get("zookeeper.huawei.backup.basenode");
    // isEmpty treats an unset key and an empty value alike.
    if (StringUtils.isEmpty(backupBaseZNode)) {
      setBackupBaseNode('/' + conf.get("zookeeper.huawei.backup.parent",
          "hwbackup"));
    } else {
      setBackupBaseNode(ZNodePaths.joinZNode(backupBaseZNode,
          conf.get("zookeeper.huawei.backup.parent",
              "hwbackup")));
    }
    setLock(ZNodePaths
        .joinZNode(getBackupBaseNode(), conf.get("hbase.huawei.backup.zk.lock",
            "lock")));
    setTask(ZNodePaths
        .joinZNode(getBackupBaseNode(), conf.get("hbase.huawei.backup.zk.task",
            "task")));
    setTaskType(ZNodePaths
            .joinZNode(getBackupBaseNode(), conf.get("hbase.huawei.backup.zk.tasktype",
                    "tasktype")));
    setRecord(ZNodePaths.joinZNode(getBackupBaseNode(),
        conf.get("hbase.huawei.backup.zk.record",
            "record")));
    setTimeStamp(ZNodePaths
        .joinZNode(getBackupBaseNode(), conf.get("hbase.huawei.backup.zk.timestamp",
            "timestamp")));
    setStop(ZNodePaths
        .joinZNode(getBackupBaseNode(), conf.get("hbase.huawei.backup.zk.stop",
            "stop")));
    setStopLock(ZNodePaths
            .joinZNode(getBackupBaseNode(), conf.get("hbase.huawei.backup.zk.stoplock",
                    "stoplock")));
    setTaskState(ZNodePaths
        .joinZNode(getBackupBaseNode(), conf.get("hbase.huawei.backup.zk.state",
            "state")));
    setOutput(ZNodePaths
        .joinZNode(getBackupBaseNode(), conf.get("hbase.huawei.backup.zk.output", "output")));
    setTableCreatedTime(ZNodePaths.joinZNode(getBackupBaseNode(),
        conf.get("hbase.huawei.backup.zk.tablecreatedtime", "tablecreatedtime")));
    setMrWorkDir(ZNodePaths.joinZNode(getBackupBaseNode(),
            conf.get("hbase.huawei.backup.zk.mrworkdir", "mrworkdir")));
    // Unlike its siblings, this key lacks the ".zk" part.
    setLastBackup(ZNodePaths.joinZNode(getBackupBaseNode(),
        conf.get("hbase.huawei.backup.last.task", "lastbackup")));
  }

  /**
   * Creates the root first because ZooKeeper refuses to create a child whose parent is missing;
   * createAndFailSilent skips nodes that already exist, so building the watcher again is harmless.
   * Lock, task type, stop lock, state, output and mrworkdir are not created here.
   */
  private void createBaseZNodes() throws KeeperException {
    ZKUtil.createAndFailSilent(this, getBackupBaseNode());
    ZKUtil.createAndFailSilent(this, getRecord());
    ZKUtil.createAndFailSilent(this, getTimeStamp());
    ZKUtil.createAndFailSilent(this, getTask());
    ZKUtil.createAndFailSilent(this, getTableCreatedTime());
    ZKUtil.createAndFailSilent(this, getLastBackup());
    // The stop flag is written as the four-byte int 0 only when absent, so an existing value
    // survives a new watcher.
    if(-1 == ZKUtil.checkExists(this, getStop())) {
      ZKUtil.createSetData(this, getStop(), Bytes.toBytes(0));
    }
  }

  public String getBackupBaseNode() {
    return backupBaseNode;
  }

  private void setBackupBaseNode(String backupBaseNode) {
    this.backupBaseNode = backupBaseNode;
  }

  /**
   * LockNodeListener compares deleted paths with this value.
   */
  public String getLock() {
    return lock;
  }

  private void setLock(String lock) {
    this.lock = lock;
  }

  public String getTask() {
    return task;
  }

  private void setTask(String task) {
    this.task = task;
  }

  public String getMrWorkDir() {
    return mrWorkDir;
  }

  private void setMrWorkDir(String mrWorkDir) {
    this.mrWorkDir = mrWorkDir;
  }

  public String getTaskType() {
    return taskType;
  }

  private void setTaskType(String taskType) {
    this.taskType = taskType;
  }

  public String getRecord() {
    return record;
  }

  private void setRecord(String record) {
    this.record = record;
  }

  public String getTimeStamp() {
    return timeStamp;
  }

  private void setTimeStamp(String timeStamp) {
    this.timeStamp = timeStamp;
  }

  /**
   * StopNodeListener compares changed paths with this value.
   */
  public String getStop() {
    return stop;
  }

  private void setStop(String stop) {
    this.stop = stop;
  }

  public String getTaskState() {
    return taskState;
  }

  private void setTaskState(String taskState) {
    this.taskState = taskState;
  }

  public String getOutput() {
    return output;
  }

  private void setOutput(String output) {
    this.output = output;
  }

  public String getTableCreatedTime() {
    return tableCreatedTime;
  }

  private void setTableCreatedTime(String tableCreatedTime) {
    this.tableCreatedTime = tableCreatedTime;
  }

  public String getStopLock() {
    return stopLock;
  }

  private void setStopLock(String stopLock) {
    this.stopLock = stopLock;
  }

  public String getLastBackup() {
    return lastBackup;
  }

  private void setLastBackup(String lastBackup) {
    this.lastBackup = lastBackup;
  }
}
