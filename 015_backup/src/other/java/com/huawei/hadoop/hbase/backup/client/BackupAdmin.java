/*
 * Runs administrator backup, restore, list, record removal and stop operations for an HBase
 * cluster, using ZooKeeper nodes as a cluster-wide task lock, stop lock and persisted task type
 * and state. A start takes the lock, builds a TaskInfo, drives the state handlers until the stored
 * state moves past START, then runs a BackupWorker thread and waits for it, always releasing the
 * lock afterwards. A stop takes the separate stop lock, sets the stop node, waits for the running
 * task to exit, kills MapReduce subtasks when the state calls for it and rolls back. The two
 * volatile flags requestStop and taskExited are shared with other threads through the public
 * requestStop and setTaskExit methods. A previous task counts as abnormally ended when its state
 * node survives while the lock node is gone.
 */
package com.huawei.hadoop.hbase.backup.client;

import com.huawei.hadoop.hbase.backup.AscComparator;
import com.huawei.hadoop.hbase.backup.BackupResult;
import com.huawei.hadoop.hbase.backup.BackupUtil;
import com.huawei.hadoop.hbase.backup.BackupWorker;
import com.huawei.hadoop.hbase.backup.EndTimeStampPair;
import com.huawei.hadoop.hbase.backup.TimeStampPair;
import com.huawei.hadoop.hbase.backup.exception.BackupRunningException;
import com.huawei.hadoop.hbase.backup.exception.RestoreRunningException;
import com.huawei.hadoop.hbase.backup.statusHandle.StateHandle;
import com.huawei.hadoop.hbase.backup.statusHandle.TaskLoadHFile;
import com.huawei.hadoop.hbase.backup.statusHandle.TaskMRDone;
import com.huawei.hadoop.hbase.backup.statusHandle.TaskMRRunning;
import com.huawei.hadoop.hbase.backup.statusHandle.TaskStart;
import com.huawei.hadoop.hbase.backup.statusHandle.TaskStatus;
import com.huawei.hadoop.hbase.backup.statusHandle.TaskSubmitMR;
import com.huawei.hadoop.hbase.backup.task.Record;
import com.huawei.hadoop.hbase.backup.task.Task;
import com.huawei.hadoop.hbase.backup.task.TaskInfo;
import com.huawei.hadoop.hbase.backup.task.TaskMode;
import com.huawei.hadoop.hbase.backup.task.TaskType;
import com.huawei.hadoop.hbase.backup.zookeeper.BackupZooKeeperWatcher;
import com.huawei.hadoop.hbase.backup.zookeeper.LockNodeListener;
import com.huawei.hadoop.hbase.backup.zookeeper.StopNodeListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.zookeeper.KeeperException;

/**
 * Implements Abortable only so it can be handed to the ZooKeeper watcher; abort is ignored and
 * isAborted always reports false.
 */
public class BackupAdmin implements Abortable {
  private final Log LOG = LogFactory.getLog(this.getClass().getName());

  /**
   * Restore writes the requested restore timestamp into this same Configuration before building
   * its task, so the value stays set on this object for later calls.
   */
  private volatile Configuration conf;
  private BackupZooKeeperWatcher watcher;
  
  private BackupWorker backupWorker;

  private HBaseUtil hbaseUtil;
  private HDFSUtil hdfsUtil;
  private MapReduceUtil mrUtil;

  private BackupManager backupManager;

  private LockNodeListener lockNodeManager;
  private StopNodeListener stopNodeManager;

  private String desc = "BackupAdmin";
  /**
   * Maps each of the five task states, START through LOADHFILE, to the handler that advances or
   * rolls back that stage; startTask and cleanLastTask pick a handler by the state read from
   * ZooKeeper.
   */
  private Map<TaskStatus, StateHandle> statusMap = new HashMap<TaskStatus, StateHandle>(16);

  /**
   * Set true through setTaskExit, reset to false when the stop lock is taken and again when stop
   * finishes; checkTaskFinished spins on it.
   */
  private volatile boolean taskExited;

  /**
   * Set through requestStop and cleared whenever a start lock is acquired and when restore
   * returns; startTask checks it before launching the worker.
   */
  private volatile boolean requestStop;
  
  /**
   * Backup accepts at most a mode and an output path; list accepts at most a limit.
   */
  private int BACKUP_ARGS_MAX_LENGTH = 2;
  private int LIST_ARGS_MAX_LENGTH = 1;

  /**
   * The watcher is created first and closed if any later step throws, so a failed construction
   * does not leave the ZooKeeper connection open. Utilities must exist before BackupManager, which
   * in turn must exist before the state handlers are built.
   */
  public BackupAdmin(Configuration conf) throws IOException, KeeperException {
    this.conf = conf;
    this.watcher = new BackupZooKeeperWatcher(conf, desc, this);
    boolean initialized = false;
    try {
      initUtils();
      this.backupManager = new BackupManager(watcher, hbaseUtil, hdfsUtil, mrUtil);
      initStatusMap();

      registerListener();
      initialized = true;
    } finally {
      if (!initialized) {
        watcher.close();
      }
    }
  }

  private void initStatusMap() {
    statusMap.put(TaskStatus.START, new TaskStart(watcher, backupManager));
    statusMap.put(TaskStatus.SUBMITMR, new TaskSubmitMR(watcher, backupManager));
    statusMap.put(TaskStatus.MRRUNNING, new TaskMRRunning(watcher, backupManager));
    statusMap.put(TaskStatus.MRDONE, new TaskMRDone(watcher, backupManager));
    statusMap.put(TaskStatus.LOADHFILE, new TaskLoadHFile(watcher, backupManager));
  }

  private void initUtils() throws IOException {
    hbaseUtil = new HBaseUtil(conf, watcher);
    hdfsUtil = new HDFSUtil(conf);
    mrUtil = new MapReduceUtil(conf);
  }

  /**
   * Both listeners are registered on the watcher only after every other field is ready, since they
   * receive this half-built admin object.
   */
  private void registerListener() {
    lockNodeManager = new LockNodeListener(watcher, this);
    stopNodeManager = new StopNodeListener(watcher, this);

    watcher.registerListener(lockNodeManager);
    watcher.registerListener(stopNodeManager);
  }

  /**
   * Dispatches on argument count: zero throws, one uses the configured default output root, two
   * passes mode and output through unchanged.
   */
  public boolean backup(String ...args) throws IOException, KeeperException, InterruptedException {
    if (args.length > BACKUP_ARGS_MAX_LENGTH) {
      throw new IOException("Invalid parameter. The number of input parameters exceeds the maximum (" + BACKUP_ARGS_MAX_LENGTH
          + ").");
    }
    if (args.length == 0) {
      throw new IOException("Invalid parameter. The backup mode is missing.");
    }
    if(args.length == 1) 
      return backup(args[0]);
    else 
      return backup(args[0], args[1]);
  }
  
  /**
   * @param taskMode
   * @return success or fail
   * @throws KeeperException 
   * @throws IOException 
   * @throws InterruptedException 
   */
  public boolean backup(String taskMode) throws KeeperException, IOException, InterruptedException {
    String backupDefaultRootPath = conf.get("hbase.huawei.backup.output", "/user/hbase/hbaseBackup");
    return backup(taskMode, backupDefaultRootPath);
  }
  
  
  /**
   * @param taskMode
   * @param output
   * @return success or fail
   * @throws KeeperException 
   * @throws IOException 
   * @throws InterruptedException 
   */
  public boolean backup(String taskMode, String output) throws KeeperException, IOException, InterruptedException {
    // The path is validated before any lock is taken, so a bad name fails without touching
    // ZooKeeper.
    checkPathValid(output);

    // This call sits outside the try, so when it throws because another task holds the lock, the
    // finally block does not delete that other task's lock node.
    checkAuthAndTryLockForStartTask(TaskType.BACKUP);

    try {
      TaskInfo taskInfo = initTaskInfoForBackup(taskMode, output);
      return start(taskInfo);
    } finally {
      try {
        // Runs whether start returned or threw; a ZooKeeper failure here is only logged so the
        // task result or original exception still reaches the caller.
        BackupZooKeeper.deleteLockNode(watcher);
      } catch (KeeperException e) {
        LOG.warn("Zk deleteLockNode failed.");
      }
    }
  }

  private void checkPathValid(String path) {
    boolean valid = DFSUtil.isValidName(path);
    if (!valid)
      throw new IllegalArgumentException("Pathname " + path + " is not a valid DFS filename.");
  }

  /**
   * @param label 
   * @param des
   * @return true/false true represents success, false represents failed.
   * @throws KeeperException 
   * @throws IOException 
   * @throws InterruptedException 
   */
  public boolean restore(String label, RestoreDescriptor des)
      throws KeeperException, IOException, InterruptedException {
    // Same lock discipline as backup: the lock is taken outside the try so only a lock this call
    // acquired is released.
    checkAuthAndTryLockForStartTask(TaskType.RESTORE);

    // Stored in the shared Configuration after the lock is held, before the restore TaskInfo is
    // built.
    setRestoreTimeStamp(des.getRestoreTimeStamp());

    try {
      TaskInfo taskInfo =
          initTaskInfoForRestore(label, des.getDataPath(), des.getFailIfTblExist(),
            des.getDeleteIfTblExist());
      return start(taskInfo);
    } finally {
      // Clears any stop request left from this run; backup relies on the next lock acquisition to
      // clear it instead.
      requestStop = false;
      try {
        BackupZooKeeper.deleteLockNode(watcher);
      } catch (KeeperException e) {
        LOG.warn("Zk deleteLockNode failed.");
      }
    }
  }

  /**
   * @param args optional limit of records
   * @return backup list
   * @throws KeeperException 
   * @throws IOException 
   * @throws InterruptedException 
   */
  public List<String> list(String ...args) throws IOException,
      NumberFormatException, KeeperException, InterruptedException {
    // A single argument is parsed with Integer.valueOf, so a non-numeric limit throws
    // NumberFormatException before any ZooKeeper access.
    if (args.length > LIST_ARGS_MAX_LENGTH) {
      throw new IOException("Invalid parameter. The number of input parameters exceeds the maximum (" + LIST_ARGS_MAX_LENGTH
          + ").");
    }
    
    if(args.length == 0) 
      return list();
    else 
      return list(Integer.valueOf(args[0]));
  }
  
  /**
   * @return backup list with the configured default limit
   * @throws IOException 
   * @throws InterruptedException 
   * @throws KeeperException 
   */
  public List<String> list() throws IOException, KeeperException, InterruptedException {
    // Falls back to a limit of 5 when the configuration has no value.
    final int defaultLimit = conf.getInt("hbase.backup.list.limit", 5);
    return list(defaultLimit);
  }

  /**
   * @param limit
   * @return backup list with the latest records count of limit
   * @throws IOException 
   * @throws InterruptedException 
   * @throws KeeperException 
   */
  public List<String> list(int limit) throws IOException, KeeperException, InterruptedException {
    return list(limit, true);
  }
  
  /**
   * Uses the same configured default limit as list() but lets the caller choose the order.
   */
  public List<String> list(boolean isAsc) throws IOException, KeeperException, InterruptedException {
    final int defaultLimit = conf.getInt("hbase.backup.list.limit", 5);
    return list(defaultLimit, isAsc);
  }
  
  /**
   * @param limit
   * @param isAsc
   * @return backup list with the latest records count of limit
   * @throws IOException 
   * @throws InterruptedException 
   * @throws KeeperException 
   */
  public List<String> list(int limit, boolean isAsc) throws IOException, KeeperException, InterruptedException {
    // Zero and negative limits are rejected before the record store is read.
    if (limit <= 0) {
      throw new IllegalArgumentException("Invalid value. The value must be greater than 0.");
    }

    // The status line is computed before the records are fetched and appended as the last element
    // only when non-empty; every element is printed to standard output and also returned.
    String msg = getListRecordMSG();
    List<String> records = backupManager.getRecords(limit, isAsc);
    if (msg.length() != 0) {
      records.add(msg);
    }

    for (String record : records) {
      System.out.println(record);
    }

    return records;
  }
  
  /**
   * Returns every stored record, with no limit applied.
   */
  public List<BackupResult> listBackupResult() throws KeeperException, InterruptedException {
    return backupManager.getAllRecordsInfo();
  }
  
  /**
   * Removes the given backup record together with all older records.
   * @param backupRecord
   * @throws InterruptedException 
   * @throws KeeperException 
   * @throws IOException 
   */
  public void removeBackupRecord(String backupRecord)
      throws IOException, KeeperException, InterruptedException {
    // Rejects both null and the empty string.
    if (StringUtils.isEmpty(backupRecord)) {
      throw new IllegalArgumentException("Invalid parameter. The record name can't be null!");
    }
    
    List<BackupResult> backups = listBackupResult();
    if (CollectionUtils.isEmpty(backups)) {
      throw new IOException("There are no backup records!");
    }
    boolean isRecordExisted = backupManager.isRecordExisted(backups, backupRecord);
    if (!isRecordExisted) {
      throw new IOException("There is no backup record which name is " + backupRecord);
    }
     
    // After the sort, the loop deletes records from the front of the list up to and including the
    // named one. For example, with sorted records A, B, C and backupRecord B, the data and
    // ZooKeeper entries of A and B are removed and C is kept.
    Collections.sort(backups,new AscComparator());   
    for (BackupResult result : backups) {
      // The HDFS data of each record is deleted before its ZooKeeper entry; if either call throws,
      // the loop ends with earlier records already removed.
      hdfsUtil.delete(result.getBackupPath());
      BackupZooKeeper.deleteBackupResult(watcher, result.getBackupName());
      if(backupRecord.equals(result.getBackupName())) {
        break;
      }
    }
    
  }
  
  /**
   * Stop Backup
   * @throws IOException
   * @throws InterruptedException 
   * @throws KeeperException 
   */
  public void stopBackup() throws KeeperException, IOException, InterruptedException {
    stop(TaskType.BACKUP);
  }
  
  public void stopRestore() throws KeeperException, IOException, InterruptedException {
    stop(TaskType.RESTORE);
  }

  /**
   * If the authority or stop-lock check throws, the finally block is never entered, so a stop lock
   * held by another caller is not deleted.
   */
  public void stop(TaskType taskType) throws KeeperException, IOException, InterruptedException {    
    checkAuthorityAndTryLockForStopTask(taskType);

    try {
      if (doStop(taskType)) {
        LOG.info("Successfully stopped the " + taskType + " task.");
      } else {
        LOG.error("Failed to stop the " + taskType + " task.");
      }
    } finally {
      // Resets the exit flag and stop node so the next start does not see a stale stop request,
      // and releases the stop lock whatever doStop returned or threw.
      taskExited = false;
      BackupZooKeeper.deleteStopLockNode(watcher);
      BackupZooKeeper.setStopNodeData(watcher, false);
    }
  }

  /**
   * Returns true only when the task is gone or its rollback succeeds. The LOADHFILE stage is never
   * interrupted: if the lock node is already gone while that state remains, the previous restore
   * died during loading and must be rerun; otherwise loading is still in progress and stopping is
   * refused.
   */
  private boolean doStop(TaskType taskType) throws KeeperException, IOException, InterruptedException {
    LOG.info("Stopping the " + taskType + " task...");
    String retryRestoreMSG =
        "Command request failed. An exception occurred during data loading in the previous restore task. "
            + "Please perform the restore operation again.";
    String forbidStop =
        "Command request failed. The restore task is in the data loading key stage and is "
            + "not allowed to be stopped.";
    
    TaskStatus taskState = BackupZooKeeper.getTaskState(watcher);
    if (taskState == TaskStatus.LOADHFILE) {
      if (isLastTaskAbnormalFinished()) {
        LOG.warn(retryRestoreMSG);
      } else {
        LOG.warn(forbidStop);
      }

      return false;
    } else {
      // Writing true to the stop node is the signal the running task observes; it is reset to
      // false in stop's finally block.
      BackupZooKeeper.setStopNodeData(watcher, true);

      if (checkTaskFinished(taskType)) {
        return true;
      } else {
        // The state is read again because the task may have advanced while checkTaskFinished was
        // waiting.
        taskState = BackupZooKeeper.getTaskState(watcher);
        LOG.debug("The " + taskType + " task is in" + taskState);

        // Only states for which TaskStatus says MapReduce jobs must be killed go through the
        // kill-and-poll step; other states go straight to the LOADHFILE check and rollback.
        if (TaskStatus.needKillMRJobForStopTask(taskState)) {
          LOG.info("Stopping all subtasks...");
          List<Task> tasks = backupManager.getAllTasksFromZK();

          if (CollectionUtils.isEmpty(tasks)) {
            LOG.info("No task needs to be stopped.");
          } else {
            try {
              backupManager.killJobTask(tasks);

              // Polls every 10 s until checkAndKillTasksIfExistFailedOrKilled reports true. An
              // interrupt abandons the wait and the stop fails without rolling back.
              for (boolean hasKillTasksIfExistFailedOrKilled =
                  backupManager.checkAndKillTasksIfExistFailedOrKilled(tasks, true); !hasKillTasksIfExistFailedOrKilled; hasKillTasksIfExistFailedOrKilled =
                  backupManager.checkAndKillTasksIfExistFailedOrKilled(tasks, true)) {
                LOG.info("Waiting for all subtasks stop. sleep 10S.");
                Thread.sleep(10 * 1000);
              }
            } catch (InterruptedException e) {
              LOG.error("Failed to stop subtasks. InterruptedException occured!");
              Thread.currentThread().interrupt();
              return false;
            }
          }
        }
        // Covers a task that reached LOADHFILE after the first state check; rolling back is
        // skipped and the restore must be run again.
        if (TaskStatus.LOADHFILE == taskState) {
          LOG.warn(retryRestoreMSG);
          return false;
        }
        // Rolls back with true for the interrupted task, the same flag startTask uses after a
        // failed handler; cleanLastTask passes false.
        return backupManager.rollbackTaskStatus(true);
      }
    }
  }

  /**
   * Returns true at once when no task state is recorded. Otherwise, if the lock node existed at
   * the first check, it waits until taskExited becomes true, then reports whether the state node
   * has been cleared. For example, with the lock present and the worker calling setTaskExit after
   * cleaning up, the wait ends and the final check returns true.
   */
  private boolean checkTaskFinished(TaskType taskType) throws KeeperException, InterruptedException {
    boolean isLockExist = ZKUtil.watchAndCheckExists(watcher, watcher.getLock());
    if (taskFinished(taskType)) {
      return true;
    }

    // isLockExist is read once before this loop, so once waiting starts only setTaskExit, called
    // from outside this method, ends it. The 10 ms sleep is a busy wait, and an interrupt ends
    // the wait and is rethrown.
    while (isLockExist && !taskExited) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        LOG.error("Thread sleep interrupted. InterruptedException occured!");
        throw e;
      }
    }

    if (taskExited) {
      LOG.info("The task has stopped.");
    }
    return taskFinished(taskType);
  }

  /**
   * A missing state node means there is nothing to stop, so the stop signal is cleared at once and
   * the caller treats the task as finished.
   */
  private boolean taskFinished(TaskType taskType) throws KeeperException, InterruptedException {
    TaskStatus taskState = BackupZooKeeper.getTaskState(watcher);
    if (null == taskState) {
      BackupZooKeeper.setStopNodeData(watcher, false);
      LOG.info("No task needs to be stopped.");
      return true;
    }

    return false;
  }

  /**
   * @throws IOException
   * @throws KeeperException 
   * @throws InterruptedException 
   */
  private void checkAuthAndTryLockForStartTask(TaskType taskType)
      throws KeeperException, IOException, InterruptedException {
    // The checks run in a fixed order: admin authority, no stop in progress, no unfinished earlier
    // stop, watch on the stop node, then the lock itself. The lock is taken last so a failed check
    // never leaves a lock node behind.
    if (!hbaseUtil.isAdminAuthority()) {
      throw new IOException(String.format("You are not allowed to perform the %s operation.", taskType));
    }

    if (BackupZooKeeper.checkNodeExist(watcher, watcher.getStopLock())) {
      throw new IOException("Stopping the backup task... Do not perform other operations.");
    }

    // An earlier stop that ended abnormally blocks every new task until a stop of the recorded
    // task type is run; if no task type is recorded, the start proceeds.
    if (BackupZooKeeper.isLastStopTaskAbnormal(watcher)) {
      TaskType lastTaskType = BackupZooKeeper.getTaskType(watcher);
      if (null != lastTaskType) {
        throw new IOException(String.format(
          "An exception occurred when stopping the %s task. Please perform the stop_%s operation first.",
          lastTaskType, lastTaskType));
      }
    }

    // Sets a ZooKeeper watch on the stop node before the lock is taken, so a stop issued while
    // this task runs raises a watcher event.
    ZKUtil.getDataAndWatch(watcher, watcher.getStop());

    String lockType = BackupZooKeeper.tryLockAndGetDataIfExist(watcher, taskType);
    checkAndThrowException(lockType);
  }

  /**
   * A null value means the lock was acquired, and any old stop request is cleared for the new
   * task. The value names the running type when the lock is held, and a value matching neither
   * type name throws nothing.
   */
  private void checkAndThrowException(String lockType) throws IOException {
    if (null == lockType) {
      requestStop = false;
    } else {
      if (lockType.equals(TaskType.BACKUP.toString())) {
        throw new BackupRunningException("Performing the backup task...");
      } else if (lockType.equals(TaskType.RESTORE.toString())) {
        throw new RestoreRunningException("Performing the restore task...");
      }
    }
  }

  /**
   * @param stopTaskType
   * @throws IOException
   * @throws KeeperException 
   * @throws InterruptedException 
   */
  private void checkAuthorityAndTryLockForStopTask(TaskType stopTaskType)
      throws IOException, KeeperException, InterruptedException {
    // The running type recorded in ZooKeeper must equal the requested one; for example,
    // stop_RESTORE during a backup is rejected with a hint to run the stop for BACKUP instead. The
    // stop lock is tried only after both checks pass.
    if (!hbaseUtil.isAdminAuthority()) {
      throw new IOException(String.format("You are not allowed to perform the stop_%s operation.", stopTaskType));
    }

    TaskType runTaskType = BackupZooKeeper.getTaskType(watcher);
    if (null == runTaskType) {
      throw new IOException("No task needs to be stopped.");
    } else if (runTaskType != stopTaskType) {
      throw new IOException(String.format(
        "Performing the %s task... To stop it, please perform the stop_%s operation.", runTaskType,
        runTaskType));
    } else if (!BackupZooKeeper.tryStopLock(watcher)) {
      throw new IOException("Stopping the task... Do not stop it repeatedly.");
    }

    // When creating temporary node(ephemeral node), taskExited maybe
    // changed by StopNodeManager/LockNodeManager, so we must reset taskExited
    // here.
    taskExited = false;
  }

  /**
   * Either resumes or rolls back an abnormally ended earlier task, or logs a fresh start; in both
   * cases the task then runs through startTask.
   */
  private boolean start(TaskInfo taskInfo) throws KeeperException, IOException, InterruptedException {
    boolean isLastTaskAbnormal = BackupZooKeeper.isLastTaskAbnormal(watcher);
    if (isLastTaskAbnormal) {
      if (!cleanLastTask(taskInfo)) {
        return false;
      }
    } else {
      startTaskMSG(taskInfo);
    }

    return startTask(taskInfo);
  }

  /**
   * If the earlier task never got past START, its handler rolls it back with false and the new
   * task starts only when that succeeds. Once subtasks were submitted, nothing is rolled back and
   * startTask continues from the stored state.
   */
  private boolean cleanLastTask(TaskInfo taskInfo) throws KeeperException, IOException,
      InterruptedException {
    TaskStatus state = BackupZooKeeper.getTaskState(watcher);
    boolean isMRTaskStarted = isMRTaskStarted();
    if (!isMRTaskStarted) {
      LOG.info(String.format(
        "The previous %s task stopped abnormally. The system starts deleting temporary data.",
        taskInfo.getType()));
      StateHandle handlerState = statusMap.get(state);

      boolean rollBackResult = handlerState.rollback(false);
      if (rollBackResult) {
        startTaskMSG(taskInfo);
      }

      return rollBackResult;
    } else {
      LOG.info(String
          .format(
            "The previous %s task stopped abnormally, but all the subtasks have been submitted. "
                + "The system continues the task from the point where the previous task stopped.",
            taskInfo.getType()));
    }

    return true;
  }

  /**
   * Each pass runs the handler for the current stored state and re-reads the state; the loop
   * repeats while the state is missing or START. A failed handler rolls back with true and the
   * task ends as false. A true return means only that the worker ran to completion; its own
   * outcome is not examined here.
   */
  private boolean startTask(TaskInfo taskInfo) throws KeeperException, IOException,
      InterruptedException {
    createInitNodeForTask(taskInfo);

    boolean hasMrTaskStarted = isMRTaskStarted();
    while (!hasMrTaskStarted) {
      TaskStatus state = BackupZooKeeper.getTaskState(watcher);
      StateHandle handlerState = statusMap.get(state);
      if (!handlerState.handle(taskInfo)) {
        handlerState.rollback(true);
        return false;
      }

      hasMrTaskStarted = isMRTaskStarted();
    }
    
    // A stop requested while the subtasks were being submitted prevents the worker from starting.
    // An interrupt while joining is logged and does not end the wait; it is restored once the
    // worker has finished.
    if (requestStop == false) {
      backupWorker = new BackupWorker(backupManager, watcher, statusMap, taskInfo.getType());
      backupWorker.start();
      boolean interrupted = false;
      while (backupWorker.isAlive()) {
        try {
          backupWorker.join();
        } catch (InterruptedException e) {
          LOG.error("Thread was interrupted. InterruptedException occured!");
          interrupted = true;
        }
      }
      if (interrupted) {
        Thread.currentThread().interrupt();
      }

    } else {
      LOG.warn(String.format("Operation failed because the %s task has stopped.", taskInfo.getType()));
      return false;
    }
    return true;
  }

  /**
   * Creates the type and state nodes only when absent, so a resumed task keeps its stored state,
   * while a stored type different from the new task's type stops the start.
   */
  private void createInitNodeForTask(TaskInfo taskInfo) throws KeeperException, IOException,
      InterruptedException {
    TaskType lastTaskType = BackupZooKeeper.getTaskType(watcher);
    if (null == lastTaskType) {
      BackupZooKeeper.createAndSetData(watcher, watcher.getTaskType(), taskInfo.getType()
          .toString());
    } else if (lastTaskType != taskInfo.getType()) {
      throw new IOException(String.format(
        "The previous %s task stopped abnormally. Please perform the %s operation first.",
        lastTaskType, lastTaskType));
    }
    if (null == BackupZooKeeper.getTaskState(watcher)) {
      BackupZooKeeper.createAndSetData(watcher, watcher.getTaskState(), TaskStatus.START.toString());
    }
  }

  private void startTaskMSG(TaskInfo taskInfo) {
    if (taskInfo.getType() == TaskType.BACKUP) {
      String tableDescriptor = BackupUtil.getListContext(taskInfo.getTableNames());
      LOG.info(String.format("Start backup task, the mode is %s, the output is %s, all tables are %s."
          , taskInfo.getMode(), taskInfo.getOutput(), tableDescriptor));
    } else {
      LOG.info(String.format("Start restore task, the mode is %s, the input is %s.",
        taskInfo.getMode(), taskInfo.getInput()));
    }
  }

  /**
   * Null until startTask launches a worker; afterwards it holds the most recent worker.
   */
  public BackupWorker getBackupWorker() {
    return backupWorker;
  }
  
  public HDFSUtil getHdfsUtil() {
    return hdfsUtil;
  }

  public BackupZooKeeperWatcher getWatcher() {
    return watcher;
  }

  public BackupManager getBackupManager() {
    return backupManager;
  }

  /**
   * notify task to stop by user.
   */
  public void requestStop() {
    // A request that arrives any time before startTask's check keeps the worker from starting; the
    // flag is cleared again when the next start lock is acquired.
    this.requestStop = true;
  }
  
  /**
   * notify task is exited completedly.
   */
  public void setTaskExit() {
    this.taskExited = true;
  }
 
  /**
   * Any recorded state other than START, including the MapReduce and loading stages, means
   * subtasks have been submitted.
   */
  private boolean isMRTaskStarted() throws KeeperException, InterruptedException {
    TaskStatus state = BackupZooKeeper.getTaskState(watcher);
    if (null == state) {
      return false;
    }

    return state != TaskStatus.START;
  }
  
  /**
   * Appends a directory name built from the mode and both timestamps to the output root.
   */
  private String joinBackupTaskPath(String path, TaskMode mode,
      long startTime, long endTime) {
    String backupTaskDir = BackupUtil.joinBackupName(mode, startTime, endTime);
    return BackupUtil.joinPath(path, backupTaskDir);
  }

  /**
   * Every table chosen for backup is validated first. An incremental backup also needs a full
   * backup record and stored table creation times that match the current ones exactly, so any
   * created, deleted or recreated table forces a full backup.
   */
  private TaskInfo initTaskInfoForBackup(String strTaskMode, String output) throws IOException, KeeperException, InterruptedException {
    List<String> tables = hbaseUtil.listTblNamesForBackup();
    if (CollectionUtils.isEmpty(tables)) {
      throw new IOException("There is not table which need backup.");
    }
    
    for (String tableName : tables) {
      hbaseUtil.checkTableValid(tableName);
    }

    TaskMode taskMode = TaskMode.getTaskModeFromString(strTaskMode);

    Map<String, Long> tablesCreatedTime = hdfsUtil.getTablesCreatedTime(tables);   
    if (taskMode == TaskMode.INC) {
      checkExistingBackupFiles();
      Map<String, Long> tablesCreatedTimeInZK = BackupZooKeeper.listTableCreatedTimeChildrenNodeValue(watcher);
      if(null == tablesCreatedTimeInZK)
        throw new IOException("Table creation/modification time stamp doesn't exist for previous backup task.");
      
      checkTableInfoModified(tablesCreatedTime,tablesCreatedTimeInZK);
    }

    TimeStampPair tsPair = getTimeStampPair(taskMode);
    String backupTaskPath =
        joinBackupTaskPath(output, taskMode,
          tsPair.getStartTimsStamp(), tsPair.getEndTimeStampPair().getEndTimeStampForRecord());

    return new TaskInfo(taskMode, TaskType.BACKUP, tsPair, backupTaskPath, tables,tablesCreatedTime);
  }

  private TaskInfo initTaskInfoForRestore(String label, String input, boolean failIfTablesExist, boolean deleteTableIfExist)
      throws IOException {
    // The label must be full or inc, then two 14-digit groups joined by underscores, for example
    // full_12345678901234_12345678901234; the mode is taken from that label.
    if (!BackupUtil.checkStringFormat(label, "^(full|inc)_\\d{14}_\\d{14}$")) {
      throw new IOException(String.format("The restore label '%s' format is incorrect. The format must be full(inc)_start time_end time.", label));
    }

    TaskMode mode = TaskMode.getTaskModeFromString(Record.getModeFromRecord(label));
    String output = conf.get("hbase.huawei.restore.output", "/user/hbase/hbaseRestore");
    // Runs while the restore lock is already held, so existing user tables may be disabled and
    // deleted before the task starts.
    checkUserTblsExist(failIfTablesExist, deleteTableIfExist);

    return new TaskInfo(mode, TaskType.RESTORE, label, input, output);
  }
  
  /**
   * Long.MIN_VALUE from ZooKeeper means no backup end time was ever stored, which only an
   * incremental backup rejects. Incremental backups start at the previous end timestamp, full ones
   * at 0; the end comes from the cluster-wide minimum region server timestamp.
   */
  private TimeStampPair getTimeStampPair(TaskMode taskMode)
      throws KeeperException, IOException, InterruptedException {
    long lastBackupTaskEndTimeStamp = BackupZooKeeper.getTimeStamp(watcher);
    if (lastBackupTaskEndTimeStamp == Long.MIN_VALUE && TaskMode.INC == taskMode) {
      throw new IllegalArgumentException("Please perform full backup first.");
    }

    long startTime =  (TaskMode.INC == taskMode) ? lastBackupTaskEndTimeStamp : 0;
    EndTimeStampPair endTime = hbaseUtil.getRSClusterMinTimeStamp();

    return new TimeStampPair(startTime, endTime);
  }
  
  /**
   * The running-task message is assigned last, so it replaces the abnormal-end warning when both
   * apply; an empty string means there is nothing to report.
   */
  private String getListRecordMSG() throws KeeperException, InterruptedException {
    String msg = "";
    if (isLastTaskAbnormalFinished()) {
      TaskType taskType = BackupZooKeeper.getTaskType(watcher);
      if (null != taskType) {
        msg = "WARN : The previous " + taskType + " task stopped abnormally";
      }
    }

    String taskType = BackupZooKeeper.getLockData(watcher);
    if (null != taskType) {
      msg = "INFO : The " + taskType + " task is running.";
    }

    return msg;
  }

  /**
   * The state node outlives the lock only when a task ended without cleaning up, which is what
   * counts as an abnormal end here.
   */
  private boolean isLastTaskAbnormalFinished() throws KeeperException, InterruptedException {
    return !BackupZooKeeper.checkNodeExist(watcher, watcher.getLock()) && null != BackupZooKeeper.getTaskState(watcher);
  }

  private void setRestoreTimeStamp(long timeStamp) {
    conf.set("hbase.restore.ts", String.valueOf(timeStamp));
  }

  /**
   * deleteTableIfExist takes precedence over failIfTablesExist. Deletion skips tables whose names
   * end in _idx and disables enabled tables first. With neither flag set, existing tables are kept
   * but every one of them must not be disabled.
   */
  private void checkUserTblsExist(boolean failIfTablesExist, boolean deleteTableIfExist)
      throws IOException {
    List<String> tableNames = hbaseUtil.listTblNamesCreatedByUser();
    if (null != tableNames && !tableNames.isEmpty()) {
      if (deleteTableIfExist) {
        for (String tableName : tableNames) {
          if (tableName.endsWith("_idx")) {
            continue;
          }

          if (hbaseUtil.isTableEnabled(tableName)) {
            hbaseUtil.disableTable(tableName);
          }
          hbaseUtil.deleteTable(tableName);
        }
      } else if (failIfTablesExist) {
        throw new IOException("The restore cannot be performed because there are user tables.");
      } else {
        for (String tableName : tableNames) {
          if (hbaseUtil.isTableDisabled(tableName)) {
            throw new IOException("The table " + tableName + " is disabled.");
          }
        }
      }
    }
  }
  
  /**
   * Count checks catch pure creation or deletion; the per-table loop catches equal counts with
   * different names and recreated tables. For example, current {a=5, b=7} against stored {a=5,
   * b=9} collects b and throws with "The table is b". Names are sorted so the message lists them
   * in a stable order.
   */
  private void checkTableInfoModified(Map<String, Long> tablesCreatedTime,
      Map<String, Long> tablesCreatedTimeInZK)
      throws IOException {
    if(tablesCreatedTime.size() > tablesCreatedTimeInZK.size())
      throw new IOException("The HBase cluster has table created. please perform full backup.");
    
    if(tablesCreatedTime.size() < tablesCreatedTimeInZK.size())
      throw new IOException("The HBase cluster has table deleted. please perform full backup.");
    
    List<String> changedTables = new ArrayList<String>(10);
      
    for (Map.Entry<String, Long> entry : tablesCreatedTime.entrySet()) {
      String table = entry.getKey();
      long createdTime = entry.getValue();
      
      if (tablesCreatedTimeInZK.containsKey(table)) {
        if (createdTime != tablesCreatedTimeInZK.get(table))
          changedTables.add(table);
      } else {
        throw new IOException("The HBase cluster has table created. please perform full backup.");
      }
    }

    Collections.sort(changedTables);
    String preMSG = "You can perform only full backup. Inc backup is not allowed because the table structure has been changed.";
    if (changedTables.size() == 1) {
      throw new IOException(preMSG + " The table is " + BackupUtil.getListContext(changedTables) + '.');
    } else if (changedTables.size() > 1) {
      throw new IOException(preMSG + " The tables are " + BackupUtil.getListContext(changedTables) + '.');
    }
  }

  @Override
  public void abort(String why, Throwable e) {
    // do nothing
  }

  @Override
  public boolean isAborted() {
    return false;
  }
  
  /**
   * Passes when any stored record name contains "full"; an empty record list fails. For example,
   * names inc_x then full_y end the loop at full_y with the flag true.
   */
  private void checkExistingBackupFiles() throws IOException, KeeperException, InterruptedException {
    boolean hasFullBackupFile=true;
    List<BackupResult> recrodList = backupManager.getAllRecordsInfo();
    if(!recrodList.isEmpty()){
      for (BackupResult backupFile : recrodList) {
        if( backupFile.getBackupName().contains("full")){
          hasFullBackupFile=true;
          break;
        }else{
          hasFullBackupFile=false;
        }
      }
    }else{
      hasFullBackupFile=false;
    }
    
    if (!hasFullBackupFile)
      throw new IOException("The HBase cluster has no previous full backup file, please perform full backup.");     
    }
}
