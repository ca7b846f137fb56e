package com.huawei.hadoop.hbase.backup.statushandle;

import com.huawei.hadoop.hbase.backup.client.BackupManager;
import com.huawei.hadoop.hbase.backup.client.BackupZooKeeper;
import com.huawei.hadoop.hbase.backup.task.Task;
import com.huawei.hadoop.hbase.backup.task.TaskInfo;
import com.huawei.hadoop.hbase.backup.zookeeper.BackupZooKeeperWatcher;

import java.io.IOException;
import java.util.List;

import org.apache.zookeeper.KeeperException;

/**
 * Submit MapReduce
 * */

public class TaskSubmitMR implements StateHandle {
    /**
     * BackupZookeeperWatcher
     */
    private BackupZooKeeperWatcher watcher;

    /**
     * BackupManager
     */
    private BackupManager backupManager;

    /**
     * List of Tasks
     */
    private List<Task> tasks;

    /**
     * @param watcher BackupZookeeperWatcher
     * @param backupManager BackupManager
     */
    public TaskSubmitMR(BackupZooKeeperWatcher watcher, BackupManager backupManager) {
        this.watcher = watcher;
        this.backupManager = backupManager;
    }

    /**
     * Submits the MR tasks for the current tasks,
     * and moves the Task to the next state on success.
     *
     * @param taskInfo TaskInfo
     * @return true:Succeded
     * @throws KeeperException zookeeper exceptions
     * @throws IOException basic exceptions
     * @throws InterruptedException Interrupted Exception
     */
    @Override
    public boolean handle(TaskInfo taskInfo) throws IOException, KeeperException, InterruptedException {
        // If submission fails, false is returned and the state stays SUBMITMR.
        if (! backupManager.dealTaskSubmitState(tasks)) {
            return false;
        }
        return setNextTaskState();
    }

    /**
     * To setup the next state of task state
     *
     * @return True: Succeded, False: Fail
     * @throws KeeperException Zookeeper Exception
     */
    @Override
    public boolean setNextTaskState() throws KeeperException {
        // The next state is MRRUNNING, where TaskMRRunning polls for completion of the submitted
        // job.
        return BackupZooKeeper.updataTaskState(watcher, TaskStatus.MRRUNNING);
    }

    /**
     * Operations for rollback; nothing is done in the submit state.
     *
     * @param deleteLock unused
     * @return always true
     */
    @Override
    public boolean rollback(boolean deleteLock) {
        // Nothing is undone in the submit state, so rollback always reports success.
        return true;
    }

    /**
     * Set tasks which need dealing now.
     *
     * @param tasks Tasks to be processed
     */
    @Override
    public void setTasks(List<Task> tasks) {
        // Stored by reference and passed to the manager in handle. If this is not called first,
        // handle passes null.
        this.tasks = tasks;
    }
}
