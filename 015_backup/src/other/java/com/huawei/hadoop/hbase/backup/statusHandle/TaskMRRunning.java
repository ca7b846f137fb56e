/*
 * Step while the MapReduce jobs run: handle asks BackupManager whether all jobs for the tasks
 * given through setTasks have completed, and only then moves the state to MRDONE. Otherwise it
 * reports success without changing state, so a later handle call checks the jobs again. Rollback
 * has nothing to undo and always succeeds. setTasks must be called before handle.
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
 * The handler for task in MRRunning state.
 *
 */
public class TaskMRRunning implements StateHandle {
  private final Log LOG = LogFactory.getLog(getClass().getName());
  private BackupZooKeeperWatcher watcher;
  private BackupManager backupManager;
  private List<Task> tasks;

  public TaskMRRunning(BackupZooKeeperWatcher watcher, BackupManager backupManager){
    this.watcher = watcher;
    this.backupManager = backupManager;
  }

  @Override
  public boolean handle(TaskInfo task) throws KeeperException, IOException, InterruptedException {
    if(backupManager.dealTaskMRRunningState(tasks)){
      LOG.info("All sub tasks have been completed.");
      return setNextTaskState();
    }

    // Jobs still running is not a failure: true is returned and the state stays MRRUNNING so the
    // jobs are checked again later.
    return true;
  }

  @Override
  public boolean setNextTaskState() throws KeeperException {
    // The result of the state update is returned as the result of handle.
    return BackupZooKeeper.updataTaskState(watcher, TaskStatus.MRDONE);
  }

  @Override
  public boolean rollback(boolean failedWithHFile) {
    // rollback the task which is in mrrunning state. returns true directly
    return true;
  }
  
  @Override
  public void setTasks(List<Task> tasks) {
    this.tasks = tasks;
  }
}
