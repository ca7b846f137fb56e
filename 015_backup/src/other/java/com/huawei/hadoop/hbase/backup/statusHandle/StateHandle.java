/*
 * Contract for one step of a task's state sequence: handle does the step's work and moves to the
 * next state, rollback undoes a failed step, setNextTaskState records the next state, and setTasks
 * supplies the tasks the step works on.
 */
package com.huawei.hadoop.hbase.backup.statusHandle;

import com.huawei.hadoop.hbase.backup.task.Task;
import com.huawei.hadoop.hbase.backup.task.TaskInfo;

import java.io.IOException;
import java.util.List;

import org.apache.zookeeper.KeeperException;

/**
 * State handler interface
 *
 */
public interface StateHandle {
  boolean handle(TaskInfo taskInfo) throws IOException, KeeperException, InterruptedException;

  boolean rollback(boolean failedWithHFile) throws KeeperException, IOException, InterruptedException;

  boolean setNextTaskState() throws KeeperException;

  public void setTasks(List<Task> tasks);
}
