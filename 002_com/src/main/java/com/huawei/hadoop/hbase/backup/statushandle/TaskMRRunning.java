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
 * The running state of MapReduce.
 * */

public class TaskMRRunning implements StateHandle {
    private static final Log LOG = LogFactory.getLog(TaskMRRunning.class);

    /**
     * BackupWatcher
     */
    private BackupZooKeeperWatcher watcher;

    /**
     * BackupManager
     */
    private BackupManager backupManager;

    /**
     * Tasks to process.
     */
    private List<Task> tasks;

    /**
     * @param watcher BackupZooKeeperWatcher
     * @param backupManager BackupManager
     */
    public TaskMRRunning(BackupZooKeeperWatcher watcher, BackupManager backupManager) {
        this.watcher = watcher;
        this.backupManager = backupManager;

    }

    /**
     * If the current state is MRRUNNING state, it checks whether all the sub tasks of the corresponding MapReduce job are completed.
     * If completed, it will call the setNextTaskState() method to setup the next task state.
     *
     * @param taskInfo TaskInfo
     * @return true: Succeded, false: Fail
     * @throws KeeperException Zookeeper Exception
     * @throws IOException In/Out Exception
     * @throws InterruptedException Interrupted Exception
     */
    @Override
    public boolean handle(TaskInfo taskInfo) throws KeeperException, IOException, InterruptedException {
        // A false result means the sub tasks are still running, not that they failed. The handler
        // then returns true and leaves the state at MRRUNNING so it is checked again.
        if (backupManager.dealTaskMRRunningState(tasks)) {
            LOG.info("All sub tasks have been completed.");
            return setNextTaskState();
        } else {
            return true;
        }
    }

    /**
     * To set the next State of a task.
     *
     * @return true: Succeded, false: Fail
     * @throws KeeperException Zookeeper Exception
     */
    @Override
    public boolean setNextTaskState() throws KeeperException {
        // The update result is returned directly, so a failed ZooKeeper update shows up as a false
        // result from handle.
        return BackupZooKeeper.updataTaskState(watcher, TaskStatus.MRDONE);
    }

    /**
     * Operations for rollback; nothing is done in the running state.
     *
     * @param deleteLock unused
     * @return always true
     */
    @Override
    public boolean rollback(boolean deleteLock) {
        // Running jobs are not undone here, so rollback always reports success in this state.
        return true;
    }

    /**
     * @param tasks Tasks to process
     */
    @Override
    public void setTasks(List<Task> tasks) {
        // Stored by reference and passed to the manager in handle. If this is not called first,
        // handle passes null.
        this.tasks = tasks;
    }
}
