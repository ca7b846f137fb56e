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
 * The loading state. In this state, the HFiles of the tasks are loaded.
  * */

public class TaskLoadHFile implements StateHandle {
    /**
     * BackupManager
     */
    private BackupManager backupManager;

    /**
     * BackupZooKeeperWatcher
     */
    private BackupZooKeeperWatcher watcher;

    /**
     * Tasks to process
     */
    private List<Task> tasks;

    /**
     * @param watcher    BackupZooKeeperWatcher
     * @param backupManager BackupManager
     */
    public TaskLoadHFile(BackupZooKeeperWatcher watcher, BackupManager backupManager) {
        this.watcher = watcher;
        this.backupManager = backupManager;
    }

    /**
     * Describes the task processing in the loading state.
     *
     * @param taskInfo Data of Task
     * @return true: Succeded
     * @throws KeeperException    Zookeeper Exception
     * @throws IOException        In/Out Exception
     * @throws InterruptedException Interrupted Exception
     */
    @Override
    public boolean handle(TaskInfo taskInfo) throws IOException, KeeperException, InterruptedException {
        // Deal with the load state of the task
        backupManager.dealTaskLoadHFileState(tasks);
        // LOADHFILE is the last state. After the manager has handled the loading, the state node
        // is removed, which ends the task's state progression.
        return setNextTaskState();
    }

    /**
     * Operations for rollback; nothing is done in the loading state.
     *
     * @param deleteLock unused
     * @return always true
     */
    @Override
    public boolean rollback(boolean deleteLock) {
        // The loading state has no state of its own to undo, so rollback always reports success.
        return true;
    }

    /**
     * Completes the setting of the next task processing status after the loading status is completed.
     *
     * @throws KeeperException Zookeeper Exception
     * @return ture: Succeed, false: Fail
     */
    @Override
    public boolean setNextTaskState() throws KeeperException {
        // The task state node is deleted rather than updated, because TaskStatus has no state
        // after LOADHFILE.
        BackupZooKeeper.deleteTaskStateNode(watcher);
        return true;
    }

    /**
     * Set the tasks of handle
     *
     * @param tasks tasks
     */
    @Override
    public void setTasks(List<Task> tasks) {
        // Stored by reference and passed to the manager in handle. If this is not called first,
        // handle passes null.
        this.tasks = tasks;
    }
}
