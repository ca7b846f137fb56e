/*
 * Step that submits the MapReduce jobs: handle asks BackupManager to submit jobs for the tasks
 * given through setTasks and, only on success, records the MRRUNNING state. A failed submission
 * returns false and leaves the state at SUBMITMR. Rollback has nothing to undo and always
 * succeeds. setTasks must be called before handle.
 */
package com.huawei.hadoop.hbase.backup.statusHandle;

import com.huawei.hadoop.hbase.backup.client.BackupManager;
import com.huawei.hadoop.hbase.backup.client.BackupZooKeeper;
import com.huawei.hadoop.hbase.backup.task.Task;
import com.huawei.hadoop.hbase.backup.task.TaskInfo;
import com.huawei.hadoop.hbase.backup.zookeeper.BackupZooKeeperWatcher;

import java.io.IOException;
import java.util.List;

import org.apache.zookeeper.KeeperException;

/**
 * The handler for task in SubmitMR state.
 *
 */
public class TaskSubmitMR implements StateHandle {
  private BackupZooKeeperWatcher watcher;
  private BackupManager backupManager;
  private List<Task> tasks;

  public TaskSubmitMR(BackupZooKeeperWatcher watcher, BackupManager backupManager){
    this.watcher = watcher;
    this.backupManager = backupManager;
  }

  @Override
  public boolean handle(TaskInfo taskInfo) throws IOException, KeeperException, InterruptedException {

    if(!backupManager.dealTaskSubmitState(tasks)){
      return false;
    }

    return setNextTaskState();
  }

  @Override
  public boolean setNextTaskState() throws KeeperException {
    // Returns the result of the state update, which becomes the result of handle.
    return BackupZooKeeper.updataTaskState(watcher, TaskStatus.MRRUNNING);
  }
  
  @Override
  public boolean rollback(boolean failedWithHFile) {
    // rollback the task which is in submitmr state. returns true directly
    return true;
  }
  
  @Override
  public void setTasks(List<Task> tasks) {
    this.tasks = tasks;
  }
}
