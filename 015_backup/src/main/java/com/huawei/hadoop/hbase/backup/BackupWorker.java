/*
 * Runs one backup or restore task as a thread that polls the task state in ZooKeeper and passes
 * each state to its StateHandle from statusMap. The handler advances the task, or rolls it back if
 * it fails. The task list is loaded from ZooKeeper on the first pass and reused after that. The
 * loop ends when the state disappears, when tasks cannot be loaded, after CLIENT_RETRY_TIME
 * consecutive exceptions, or when setStop is called from another thread. While a MapReduce step is
 * submitted or running, the loop sleeps between polls so it does not spin.
 */
package com.huawei.hadoop.hbase.backup;

import com.huawei.hadoop.hbase.backup.client.BackupManager;
import com.huawei.hadoop.hbase.backup.client.BackupZooKeeper;
import com.huawei.hadoop.hbase.backup.statushandle.StateHandle;
import com.huawei.hadoop.hbase.backup.statushandle.TaskStatus;
import com.huawei.hadoop.hbase.backup.task.Task;
import com.huawei.hadoop.hbase.backup.task.TaskInfo;
import com.huawei.hadoop.hbase.backup.task.TaskType;
import com.huawei.hadoop.hbase.backup.zookeeper.BackupZooKeeperWatcher;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BackupWorker extends Thread {

    private final Log LOG = LogFactory.getLog(getClass().getName());
    /**
     * Both flags are volatile so that a setStop call from another thread is seen by the run loop.
     * Only requestStop leads to the final "stopped" log line.
     */
    private volatile boolean stopped;
    private volatile boolean requestStop;
    
    private BackupZooKeeperWatcher watcher;
    private List<Task> tasks;
    private BackupManager backupManager;
    /**
     * A state with no entry here makes handler null, and the NullPointerException that follows is
     * caught and counted as a retry.
     */
    private Map<TaskStatus, StateHandle> statusMap;
    private TaskInfo taskInfo;
    //保存taskType的目的：setStop抛出的日志需要有操作类型：backup, restore
    private TaskType taskType;
    
    //当前的任务状态
    private volatile TaskStatus state;

    public BackupWorker(BackupManager backupManager,
            BackupZooKeeperWatcher watcher,
            Map<TaskStatus, StateHandle> statusMap, TaskType taskType) {

        this.backupManager = backupManager;
        this.watcher = watcher;
        this.statusMap = statusMap;
        this.taskType = taskType;
        taskInfo = new TaskInfo();
    }
    
    public void run() {
        int retry = 0;
        while (!stopped && !requestStop) {         
            try {
                state = BackupZooKeeper.getTaskState(this.watcher);
                // No state means there is no task to drive, so the worker exits.
                if (null == state) {
                    break;
                }
                
                if (null == tasks) {
                    tasks = backupManager.getAllTasksFromZK();
                    // If the task list cannot be read, the state is rolled back before exiting so
                    // that no half-started task is left behind.
                    if (null == tasks) {
                        backupManager.rollbackTaskStatus(true);
                        break;
                    }                    
                }
                
                StateHandle handler = statusMap.get(state);
                handler.setTasks(tasks);
                
                if (!handler.handle(taskInfo)) {
                    handler.rollback(true);
                }

                //由于完成每一步操作较久。因此，在运行后重新获取当前的state
                state = BackupZooKeeper.getTaskState(this.watcher);
                if (state == TaskStatus.SUBMITMR ||
                        state == TaskStatus.MRRUNNING) {
                    String msg = backupManager.getTasksDescFromZK(tasks);
                    LOG.info(msg);
                }          
                
                // Reset after a successful pass, so only consecutive failures count toward the
                // limit.
                retry = 0;
            } catch (Exception e) {                 
                retry++;
                // With the limit of 10, the tenth exception in a row sets stopped. Earlier ones
                // retry at once, unless the last state read was a MapReduce state, in which case
                // the sleep below applies.
                if (retry >= BackupConstants.CLIENT_RETRY_TIME) {
                    LOG.error("Retry max times "
                            + BackupConstants.CLIENT_RETRY_TIME
                            + " failed, no more retrying.", e);
                    stopped = true;
                } else {                    
                    LOG.warn("Exception in BackupWorker. Retry "
                            + retry
                            + " times");
                }
            }

            //MR运行中时，等待一段时间后再查询状态
            if (!stopped && !requestStop
                    && (state == TaskStatus.MRRUNNING 
                            || state == TaskStatus.SUBMITMR)) {
                // Other states loop again at once. An interrupt is only logged, and polling
                // continues.
                try {
                    Thread.sleep(BackupConstants.THREAD_SLEEP_TIME);
                    
                } catch (InterruptedException e) {
                    LOG.error("InterruptedException occured!");
                } 
            }
            
        }
        
        // Only a requested stop is reported here. Exits caused by a missing state, missing tasks
        // or exhausted retries produce no message at this point.
        if (requestStop) {
            LOG.info(String.format("Operation failed because the %s task has stopped.", taskType));
        }
    }

    /**
     * 请求停止任务，数据加载阶段不允许停止
     */
    public void setStop() {
        //这里如果state不为空，即hbase.huawei.backup.zk.state节点存在，且
        //在backup/restore未完成之前，是一直存在的（CANCELLED状态也是存在的）
        if (state == null) {
            stopped = true;
        } else if (state == TaskStatus.LOADHFILE) {
            LOG.warn("The task is in the data loading key stage and is not allowed to be stopped.");
            
        } else {                   
            //请求安全终止，run循环在下一次检查时退出
            requestStop = true;
        }
    }

}
