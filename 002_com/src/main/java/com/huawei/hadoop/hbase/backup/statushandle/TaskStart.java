package com.huawei.hadoop.hbase.backup.statushandle;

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
 * Start state processing.
 */
public class TaskStart implements StateHandle {

    private static final Log LOG = LogFactory.getLog(TaskStart.class);
    private BackupZooKeeperWatcher watcher;
    private BackupManager backupManager;

    /**
     * @param watcher BackupWatcher
     * @param backupManager BackupManager
     */
    public TaskStart(BackupZooKeeperWatcher watcher, BackupManager backupManager) {
        this.watcher = watcher;
        this.backupManager = backupManager;
    }

    /**
     *  Complete the task run.
     *
     * @param task Task information
     * @return true:Succeded
     * @throws KeeperException zookeeper exceptions
     * @throws IOException basic exceptions
     */
    @Override
    public boolean handle(TaskInfo task) throws IOException, KeeperException {
        // After the task is running successfully,
        // it needs to modify the task status to SUBMITMR,
        // otherwise, it will return false directly.
        if (backupManager.dealTaskStartState(task)) {
            // Unlike the other states, START works from the TaskInfo itself rather than from a
            // task list, which is why setTasks is ignored here.
            return setNextTaskState();
        } else {
            LOG.error("Failed to perform the " + task.getType() + "task.");
            // On failure the state stays START and no next state is written.
            return false;
        }
    }

    /**
     * Operations for rollback
     *
     * @param deleteLock passed on to the backup manager's rollback
     * @return Has it been executed successfully
     */
    @Override
    public boolean rollback(boolean deleteLock) throws KeeperException, IOException, InterruptedException {
        // Rollback is delegated to the backup manager. deleteLock decides whether the lock is
        // removed as part of it.
        return backupManager.rollbackTaskStatus(deleteLock);
    }

    /**
     * To setup the next state of the task
     *
     * @return setup the status of the tasks succeeded or failed
     * @throws KeeperException Zookeeper Exception
     */
    @Override
    public boolean setNextTaskState() throws KeeperException {
        // At this time, the task has been running,
        // therefore, you need to set the next state to SUBMITMR,
        // ready to submit the MR task;
        return BackupZooKeeper.updataTaskState(watcher, TaskStatus.SUBMITMR);
    }

    /**
     * Set the tasks which need to execute the current tasks
    */
    @Override
    public void setTasks(List<Task> tasks) {
        // The start state does not use the task list.
    }
}
