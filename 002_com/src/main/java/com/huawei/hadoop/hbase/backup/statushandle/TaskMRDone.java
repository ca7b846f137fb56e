package com.huawei.hadoop.hbase.backup.statushandle;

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
 * The running MapReduce finishes the processing state.
 * */

public class TaskMRDone implements StateHandle {
    /**
     * BackupZooKeeperWatcher
     */
    private BackupZooKeeperWatcher watcher;

    /**
     * BackupManager
     */
    private BackupManager backupManager;

    /**
     * tasks
     */
    private List<Task> tasks;

    /**
     * @param watcher BackupZooKeeperWatcher
     * @param backupManager BackupManager
     */
    public TaskMRDone(BackupZooKeeperWatcher watcher, BackupManager backupManager) {
        this.watcher = watcher;
        this.backupManager = backupManager;
        // Starts empty. setNextTaskState reads tasks.get(0), so setTasks must supply a non-empty
        // list before handle is called.
        this.tasks = new ArrayList<Task>(10);
    }

    /**
     * When the state of the Task is the Done completion state,
     * the tasks are handed to the backup manager for processing.
     *
     * @param taskInfo TaskInfo
     * @return ture: Succeded
     * @throws KeeperException Zookeeper Exception
     * @throws IOException In/Out Exception
     */
    @Override
    public boolean handle(TaskInfo taskInfo) throws KeeperException, IOException {
        // The state advances only when the manager reports success. Otherwise the state stays
        // MRDONE and false is returned.
        if (backupManager.dealTaskDoneState(tasks)) {
            return setNextTaskState();
        }

        return false;
    }

    /**
     * After completing the calculation, set the next task status process.
     *
     * @return ture: Succeded, false: Fail
     * @throws KeeperException Zookeeper Exception
     */
    @Override
    public boolean setNextTaskState() throws KeeperException {
        // If the task type corresponding to the task is backup, it needs to delete the taskState node.
        // If it is not backup, it needs to modify the state to LOADHFILE.
        TaskType type = tasks.get(0).getTaskType();
        // The first task's type decides for the whole list. BACKUP tasks finish here, while every
        // other type still has to go through LOADHFILE.
        if (type == TaskType.BACKUP) {
            BackupZooKeeper.deleteTaskStateNode(watcher);
        } else {
            return BackupZooKeeper.updataTaskState(watcher, TaskStatus.LOADHFILE);
        }

        return true;
    }

    /**
     * Operations for rollback
     *
     * @param deleteLock passed on to the backup manager's rollback
     * @return ture: Succeed, false: Fail
     */
    @Override
    public boolean rollback(boolean deleteLock) throws KeeperException, IOException, InterruptedException {
        // Rollback is delegated to the backup manager. deleteLock decides whether the lock is
        // removed as part of it.
        return backupManager.rollbackTaskStatus(deleteLock);
    }

    /**
     * TO set the tasks which need to been processed currently.
     *
     * @param tasks tasks
     */
    @Override
    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }
}
