package com.huawei.hadoop.hbase.backup.statushandle;

import com.huawei.hadoop.hbase.backup.task.Task;
import com.huawei.hadoop.hbase.backup.task.TaskInfo;

import java.io.IOException;
import java.util.List;

import org.apache.zookeeper.KeeperException;

/**
 * State process interface
 *
 */
public interface StateHandle {
    /**
     * State handle interface
     *
     * @param taskInfo      Data of Task
     * @return true: success, false: fail
     */
    boolean handle(TaskInfo taskInfo) throws IOException, KeeperException, InterruptedException;

    /**
     * Rollback
     *
     * @param deleteLock whether the lock is deleted during the rollback
     * @return true: success,false: fail
     */
    boolean rollback(boolean deleteLock) throws KeeperException, IOException, InterruptedException;

    /**
     * Update the state of the task to the next state.
     *
     * @return true: success,false: fail
     */
    boolean setNextTaskState() throws KeeperException;

    /**
     * Set the task list of the state processor
     *
     * @param tasks the tasks to process
     */
    void setTasks(List<Task> tasks);

}
