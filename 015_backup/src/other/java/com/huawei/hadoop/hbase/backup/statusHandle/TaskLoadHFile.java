/*
 * Final step of a restore: handle asks BackupManager to load HFiles for the tasks given through
 * setTasks, then deletes the task state node, which ends the state sequence. setTasks must be
 * called before handle, since the tasks field has no other value. Rollback has nothing to undo and
 * always succeeds.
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
 * Hander for task in loadHFile state( Only restore task has this state)
 *
 */
public class TaskLoadHFile implements StateHandle {
  private BackupManager backupManager;
  private BackupZooKeeperWatcher watcher;
  private List<Task> tasks;

  public TaskLoadHFile(BackupZooKeeperWatcher watcher, BackupManager backupManager){
    this.watcher = watcher;
    this.backupManager = backupManager;
  }

  @Override
  public boolean handle(TaskInfo task) throws IOException, KeeperException, InterruptedException {
    // Unless this call throws, handle goes on to delete the state node.
    backupManager.dealTaskLoadHFileState(tasks);
    return setNextTaskState();
  }
  
  @Override
  public boolean rollback(boolean failedWithHFile) {
    // nothing to roll back in loadHFile state, returns true directly
    return true;
  }

  @Override
  public boolean setNextTaskState() throws KeeperException {
    // Deleting the node, rather than writing another state, marks that no step is left; this
    // method always returns true.
    BackupZooKeeper.deleteTaskStateNode(watcher);
    return true;
  }
  
  @Override
  public void setTasks(List<Task> tasks) {
    this.tasks = tasks;
  }
}
