/*
 * First step of a task: handle passes the TaskInfo to BackupManager and, if that succeeds, records
 * the SUBMITMR state. The step works only from the TaskInfo, so setTasks does nothing. On failure
 * an error is logged and false is returned with the state unchanged. Rollback hands the
 * failedWithHFile flag to BackupManager.
 */
package com.huawei.hadoop.hbase.backup.statusHandle;

import com.huawei.hadoop.hbase.backup.client.BackupManager;
import com.huawei.hadoop.hbase.backup.client.BackupZooKeeper;
import com.huawei.hadoop.hbase.backup.task.Task;
import com.huawei.hadoop.hbase.backup.task.TaskInfo;
import com.huawei.hadoop.hbase.backup.zookeeper.BackupZooKeeperWatcher;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.KeeperException;

/**
 * The handler for task in start state
 *
 */
public class TaskStart implements StateHandle {
  private final Log LOG = LogFactory.getLog(getClass().getName());
  private BackupZooKeeperWatcher watcher;
  private BackupManager backupManager;
  public TaskStart(BackupZooKeeperWatcher watcher, BackupManager backupManager){
    this.watcher = watcher;
    this.backupManager = backupManager;
  }

  @Override
  public boolean handle(TaskInfo task) throws IOException, KeeperException {
    if(backupManager.dealTaskStartState(task)){
      return setNextTaskState();
    }
    LOG.error("Failed to perform the " + task.getType() + "task.");
    return false;
  }

  @Override
  public boolean rollback(boolean failedWithHFile) throws KeeperException, IOException, InterruptedException {
    return backupManager.rollbackTaskStatus(failedWithHFile);
  }

  @Override
  public boolean setNextTaskState() throws KeeperException {
    // Returns the result of the state update, so a failed write also makes handle return false.
    return BackupZooKeeper.updataTaskState(watcher, TaskStatus.SUBMITMR);
  }
  
  @Override
  public void setTasks(List<Task> tasks) {}
}
