/*
 * Step after the MapReduce jobs have ended: handle lets BackupManager finish the tasks and, only
 * if that succeeds, moves on. A backup ends here by deleting the state node, while a restore goes
 * on to the LOADHFILE state. Rollback hands the failedWithHFile flag to BackupManager. The task
 * list starts empty with room for 10 until setTasks replaces it.
 */
package com.huawei.hadoop.hbase.backup.statusHandle;

import com.huawei.hadoop.hbase.backup.client.BackupManager;
import com.huawei.hadoop.hbase.backup.client.BackupZooKeeper;
import com.huawei.hadoop.hbase.backup.task.Task;
import com.huawei.hadoop.hbase.backup.task.TaskInfo;
import com.huawei.hadoop.hbase.backup.task.TaskType;
import com.huawei.hadoop.hbase.backup.zookeeper.BackupZooKeeperWatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.KeeperException;

/**
 * The handler for task in MRDone state.
 *
 */
public class TaskMRDone implements StateHandle {
  private BackupZooKeeperWatcher watcher;
  private BackupManager backupManager;
  private List<Task> tasks;

  public TaskMRDone(BackupZooKeeperWatcher watcher, BackupManager backupManager){
    this.watcher = watcher;
    this.backupManager = backupManager;
    this.tasks = new ArrayList<Task>(10);
  }

  @Override
  public boolean handle(TaskInfo taskInfo) throws KeeperException, IOException {
    if(backupManager.dealTaskDoneState(tasks)){
      return setNextTaskState();
    }
    // On failure the state is left at MRDONE.
    return false;
  }

  @Override
  public boolean setNextTaskState() throws KeeperException {
    // Only the first task's type chooses the next state, so all tasks in the list are expected to
    // share one type; an empty list makes get(0) throw IndexOutOfBoundsException.
    Task task = tasks.get(0);
    if (task.getTaskType() == TaskType.BACKUP) {
      BackupZooKeeper.deleteTaskStateNode(watcher);
    } else {
      return BackupZooKeeper.updataTaskState(watcher, TaskStatus.LOADHFILE);
    }
    return true;
  }

  @Override
  public boolean rollback(boolean failedWithHFile) throws KeeperException, IOException, InterruptedException {
    return backupManager.rollbackTaskStatus(failedWithHFile);
  }
  
  @Override
  public void setTasks(List<Task> tasks) {
    this.tasks = tasks;
  }

}
