/*
 * Runs HBase backup and restore tasks that are coordinated through ZooKeeper. A start operation
 * checks admin authority, takes a ZooKeeper lock node and builds a TaskInfo. It then calls the
 * StateHandle for the current task status until the status leaves START. After that, a
 * BackupWorker thread runs the remaining stages while the caller joins it. Stop operations take a
 * separate stop lock, mark the stop znode, wait for the running task to exit, and kill MapReduce
 * subtasks or roll back status where allowed. The task-type and task-state znodes outlive a run,
 * so a new task first resumes or rolls back a task left behind abnormally. Listener callbacks
 * share state with callers only through the volatile requestStop and taskExited flags.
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
import com.huawei.hadoop.hbase.backup.statushandle.StateHandle;
import com.huawei.hadoop.hbase.backup.statushandle.TaskLoadHFile;
import com.huawei.hadoop.hbase.backup.statushandle.TaskMRDone;
import com.huawei.hadoop.hbase.backup.statushandle.TaskMRRunning;
import com.huawei.hadoop.hbase.backup.statushandle.TaskStart;
import com.huawei.hadoop.hbase.backup.statushandle.TaskStatus;
import com.huawei.hadoop.hbase.backup.statushandle.TaskSubmitMR;
import com.huawei.hadoop.hbase.backup.task.Record;
import com.huawei.hadoop.hbase.backup.task.Task;
import com.huawei.hadoop.hbase.backup.task.TaskInfo;
import com.huawei.hadoop.hbase.backup.task.TaskMode;
import com.huawei.hadoop.hbase.backup.task.TaskType;
import com.huawei.hadoop.hbase.backup.util.BackupUtils;
import com.huawei.hadoop.hbase.backup.zookeeper.BackupZooKeeperWatcher;
import com.huawei.hadoop.hbase.backup.zookeeper.LockNodeListener;
import com.huawei.hadoop.hbase.backup.zookeeper.StopNodeListener;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseUtil;
import org.apache.hadoop.hbase.hindex.common.Constants;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.zookeeper.KeeperException;

/**
 * Implements Abortable so the ZooKeeper watcher created in the constructor can report aborts back
 * to this object. Closeable releases the watcher and the HBase, HDFS and MapReduce helpers
 * together.
 */
public class BackupAdmin implements Abortable, Closeable {

    private static final Log LOG = LogFactory.getLog(BackupAdmin.class.getName());
    /**
     * backup(String...) accepts the task mode plus an optional output directory, so at most two
     * arguments.
     */
    private static final int BACKUP_ARGS_MAX_LENGTH = 2;
    /**
     * list(String...) accepts only an optional record limit.
     */
    private static final int LIST_ARGS_MAX_LENGTH = 1;
    /**
     * Logged when the status is data loading but no lock node exists, meaning the earlier restore
     * ended during loading and can only be rerun.
     */
    private static final String RETRY_RESTORE_MSG = "Command request failed. "
            + "An exception occurred during data loading in the previous restore task. "
            + "Please perform the restore operation again.";
    /**
     * Logged when a live task holds the lock while in the data loading stage; stopping at that
     * point is refused.
     */
    private static final String FORBID_STOP_MSG = "Command request failed. "
            + "The restore task is in the data loading key stage and is not allowed to be stopped.";

    /**
     * restore writes the requested restore time stamp into this configuration under
     * hbase.restore.ts before the task starts.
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
     * Filled once by initStatusMap. startTask, cleanLastTask and the BackupWorker look up the
     * handler for the status read from ZooKeeper here.
     */
    private Map<TaskStatus, StateHandle> statusMap = new HashMap<TaskStatus, StateHandle>(16);
    /**
     * Set through setTaskExit and polled by checkTaskFinished. It is cleared when a stop lock is
     * taken and again after every stop, so an exit seen by an earlier stop is not reused.
     */
    private volatile boolean taskExited;
    /**
     * Set through requestStop() and read by startTask after the synchronous stages. A non-null
     * lock result does not clear it; only an acquired start lock and the end of restore do.
     */
    private volatile boolean requestStop;
    /**
     * Only records that abort was called; isAborted is the only reader.
     */
    private boolean isAbort = false;

    /**
     * The order of construction matters. The watcher comes first because every helper and handler
     * takes it, and backupManager must exist before the status handlers that receive it. The
     * listeners come last. If any step throws, the partly built object is closed quietly so the
     * original exception is the one that propagates.
     */
    public BackupAdmin(Configuration conf) throws IOException, KeeperException {
        this.conf = conf;
        this.watcher = new BackupZooKeeperWatcher(conf, desc, this);
        boolean initialized = false;
        try {
            initUtils();
            backupManager = new BackupManager(watcher, hbaseUtil, hdfsUtil, mrUtil);
            initStatusMap();
            registerListener();
            initialized = true;
        } finally {
            if (!initialized) {
                IOUtils.closeQuietly(this);
            }
        }
    }

    /**
     * Registers one handler for each of the five statuses a task passes through, from START to
     * LOADHFILE. Each handler shares the same watcher and backupManager.
     */
    private void initStatusMap() {
        statusMap.put(TaskStatus.START, new TaskStart(watcher, backupManager));
        statusMap.put(TaskStatus.SUBMITMR, new TaskSubmitMR(watcher, backupManager));
        statusMap.put(TaskStatus.MRRUNNING, new TaskMRRunning(watcher, backupManager));
        statusMap.put(TaskStatus.MRDONE, new TaskMRDone(watcher, backupManager));
        statusMap.put(TaskStatus.LOADHFILE, new TaskLoadHFile(watcher, backupManager));
    }

    /**
     * The three helpers are built from the same configuration.
     */
    private void initUtils() throws IOException {
        hbaseUtil = new HBaseUtil(conf, watcher);
        hdfsUtil = new HDFSUtil(conf);
        mrUtil = new MapReduceUtil(conf);
    }

    /**
     * Both listeners receive this instance, so they can reach requestStop() and setTaskExit() when
     * their znodes change.
     */
    private void registerListener() {
        lockNodeManager = new LockNodeListener(watcher, this);
        stopNodeManager = new StopNodeListener(watcher, this);
        watcher.registerListener(lockNodeManager);
        watcher.registerListener(stopNodeManager);
    }

    /**
     * Dispatches on the argument count. For example, ("full") uses the default output root,
     * ("inc", "/backup") uses an explicit output, and three arguments throw before anything is
     * contacted.
     */
    public boolean backup(String... args) throws IOException, KeeperException, InterruptedException {
        if (args.length > BACKUP_ARGS_MAX_LENGTH) {
            throw new IOException(
                    "Invalid parameter. The number of input parameters exceeds the maximum (" + BACKUP_ARGS_MAX_LENGTH
                            + ").");
        }
        if (args.length == 0) {
            throw new IOException("Invalid parameter. The backup mode is missing.");
        }
        if (args.length == 1) {
            return backup(args[0]);
        } else {
            return backup(args[0], args[1]);
        }
    }

    public boolean backup(String taskMode) throws KeeperException, IOException, InterruptedException {
        // The output root comes from configuration and falls back to /user/hbase/hbaseBackup.
        String backupDefaultRootPath = conf.get("hbase.huawei.backup.output", "/user/hbase/hbaseBackup");
        // FileSystem.newInstance returns an uncached instance, so closing it here does not close a
        // file system shared with other code.
        try (FileSystem fs = FileSystem.newInstance(conf)) {
            Path warningFile = new Path(backupDefaultRootPath, "Do_not_delete_this_folder");
            // Creates the marker file only if it is absent, so repeated backups to the same root
            // leave it in place.
            if (!fs.exists(warningFile)) {
                fs.createNewFile(warningFile);
            }
        }
        return backup(taskMode, backupDefaultRootPath);
    }

    /**
     * The path is validated before the lock is taken, so an invalid output never touches
     * ZooKeeper. The lock node is deleted in finally only after the lock step succeeded, so a lock
     * held by another task is not removed when acquisition throws.
     */
    public boolean backup(String taskMode, String output)
            throws KeeperException, IOException, InterruptedException {
        checkPathValid(output);
        checkAuthAndTryLockForStartTask(TaskType.BACKUP);
        try {
            TaskInfo taskInfo = initTaskInfoForBackup(taskMode, output);
            return start(taskInfo);
        }  finally {
            try {
                BackupZooKeeper.deleteLockNode(watcher);
            } catch (KeeperException e) {
                LOG.warn("Zk deleteLockNode failed.");
            }
        }
    }

    private void checkPathValid(String path) {
        boolean valid;
        // DFSUtil.isValidName rejects relative paths and components such as "..", "." or ones
        // containing ':'.
        valid = DFSUtil.isValidName(path);
        if (!valid) {
            throw new IllegalArgumentException(
                    "Pathname " + path + " is not a valid DFS filename.");
        }
    }

    /**
     * The lock is taken first, and the restore time stamp is stored in the shared configuration.
     * An empty data path falls back to the same default root that backups write to. The finally
     * block clears any pending stop request and releases the lock whether the task succeeded,
     * failed or threw.
     */
    public boolean restore(String label, RestoreDescriptor des)
            throws KeeperException, IOException, InterruptedException {
        checkAuthAndTryLockForStartTask(TaskType.RESTORE);
        setRestoreTimeStamp(des.getRestoreTimeStamp());
        if (StringUtils.isEmpty(des.getDataPath())) {
            des.setDataPath(conf.get("hbase.huawei.backup.output", "/user/hbase/hbaseBackup"));
        }
        try {
            TaskInfo taskInfo = initTaskInfoForRestore(label, des.getDataPath(), des.getFailIfTblExist(), des.getDeleteIfTblExist());
            return start(taskInfo);
        } finally {
            requestStop = false;
            try {
                BackupZooKeeper.deleteLockNode(watcher);
            } catch (KeeperException e) {
                LOG.warn("Zk deleteLockNode failed.");
            }
        }
    }

    /**
     * A non-numeric argument throws NumberFormatException from parseInt. An argument of "0" passes
     * this method but is rejected later by list(int, boolean).
     */
    public List<String> list(String... args)
            throws IOException, NumberFormatException, KeeperException, InterruptedException {
        if (args.length > LIST_ARGS_MAX_LENGTH) {
            throw new IOException(
                    "Invalid parameter. The number of input parameters exceeds the maximum (" + LIST_ARGS_MAX_LENGTH
                            + ").");
        }
        if (args.length == 0) {
            return list();
        } else {
            return list(Integer.parseInt(args[0]));
        }
    }

    public List<String> list() throws IOException, KeeperException, InterruptedException {
        // The default limit comes from hbase.backup.list.limit, which falls back to 5.
        int defaultLimit = conf.getInt("hbase.backup.list.limit", 5);
        return list(defaultLimit);
    }

    public List<String> list(int limit) throws IOException, KeeperException, InterruptedException {
        return list(limit, true);
    }

    public List<String> list(boolean isAsc) throws IOException, KeeperException, InterruptedException {
        int defaultLimit = conf.getInt("hbase.backup.list.limit", 5);
        return list(defaultLimit, isAsc);
    }

    /**
     * The status message is computed before the records are read and is appended as the last
     * element. For example, with a restore lock held, the result ends with "INFO : The RESTORE
     * task is running.".
     */
    public List<String> list(int limit, boolean isAsc) throws IOException, KeeperException, InterruptedException {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid value. The value must be greater than 0.");
        }
        String msg = getListRecordMSG();
        List<String> records = backupManager.getRecords(limit, isAsc);
        // An empty message means there is no abnormal task and no running task to report.
        if (msg.length() != 0) {
            records.add(msg);
        }
        for (String record : records) {
            LOG.info(record);
        }
        return records;
    }

    public List<BackupResult> listBackupResult() throws KeeperException, InterruptedException {
        return backupManager.getAllRecordsInfo();
    }

    /**
     * Deletes the named record and every older one. For example, with records full_A, inc_B and
     * inc_C sorted oldest first, removing inc_B deletes full_A and inc_B and keeps inc_C. For each
     * record the HDFS directory is deleted before the ZooKeeper entry.
     */
    public void removeBackupRecord(String backupRecord)
            throws IOException, KeeperException, InterruptedException {
        if (StringUtils.isEmpty(backupRecord)) {
            throw new IllegalArgumentException("Invalid parameter. The record name can't be null!");
        }
        List<BackupResult> backups = listBackupResult();
        if (CollectionUtils.isEmpty(backups)) {
            throw new IOException("There are no backup records!");
        }
        // Existence is checked before any deletion, so an unknown name throws without removing
        // anything.
        boolean isRecordExisted = backupManager.isRecordExisted(backups, backupRecord);
        if (!isRecordExisted) {
            throw new IOException("There is no backup record which name is " + backupRecord);
        }
        Collections.sort(backups, new AscComparator());
        // remove every record up to and including the requested one, oldest first
        for (BackupResult result : backups) {
            hdfsUtil.delete(result.getBackupPath());
            BackupZooKeeper.deleteBackupResult(watcher, result.getBackupName());
            if (backupRecord.equals(result.getBackupName())) {
                break;
            }
        }
    }

    public void stopBackup() throws KeeperException, IOException, InterruptedException {
        stop(TaskType.BACKUP);
    }

    public void stopRestore() throws KeeperException, IOException, InterruptedException {
        stop(TaskType.RESTORE);
    }

    /**
     * Holds the stop lock for the whole stop. The finally block resets taskExited, deletes the
     * stop lock and clears the stop flag even if doStop threw. Otherwise the stop lock check in
     * checkAuthAndTryLockForStartTask would block every later start. Failures in that cleanup are
     * only logged.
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
            taskExited = false;
            try {
                BackupZooKeeper.deleteStopLockNode(watcher);
            } catch (KeeperException e) {
                LOG.error("Delete stop lock znode failed.", BackupUtils.fixExceptionToIOE(e));
            }
            try {
                BackupZooKeeper.setStopNodeData(watcher, false);
            } catch (KeeperException e) {
                LOG.error("Unset stop znode failed.", BackupUtils.fixExceptionToIOE(e));
            }
        }
    }

    /**
     * Returns true only when the task finished on its own or its status was rolled back. A task in
     * LOADHFILE, either at entry or after the wait, yields false.
     */
    private boolean doStop(TaskType taskType)
            throws KeeperException, IOException, InterruptedException {
        // step1: a task in the data loading stage must not be stopped
        LOG.info("Stopping the " + taskType + " task...");
        TaskStatus taskState = BackupZooKeeper.getTaskState(watcher);
        // The presence of the lock node tells a live loading task, which may not be stopped, from
        // one that died while loading, which must be rerun.
        if (taskState == TaskStatus.LOADHFILE) {
            if (isLastTaskAbnormalFinished()) {
                LOG.warn(RETRY_RESTORE_MSG);
            } else {
                LOG.warn(FORBID_STOP_MSG);
            }
            return false;
        }
        // step2: mark the stop node
        BackupZooKeeper.setStopNodeData(watcher, true);
        // step3: wait for the running task to exit
        if (checkTaskFinished(taskType)) {
            // The task exited, and its status znode is gone, so nothing is left to kill or roll
            // back.
            return true;
        }
        // step4: kill the subtasks if the task state requires it
        taskState = BackupZooKeeper.getTaskState(watcher);
        // The status is read again because the task may have advanced while this thread waited,
        // for example into LOADHFILE.
        LOG.debug("The " + taskType + " task is in" + taskState);
        // Whether MapReduce jobs exist to kill depends on the status;
        // TaskStatus.needKillMRJobForStopTask decides.
        if (TaskStatus.needKillMRJobForStopTask(taskState)) {
            LOG.info("Stopping all subtasks...");
            List<Task> tasks = backupManager.getAllTasksFromZK();
            if (CollectionUtils.isEmpty(tasks)) {
                LOG.info("No task needs to be stopped.");
            } else {
                try {
                    backupManager.killJobTask(tasks);
                    // After the kill request, this polls with the kill flag set every 10 seconds
                    // until the manager reports that all subtasks have ended. There is no limit on
                    // the number of rounds.
                    boolean hasKillTasksIfExistFailedOrKilled = backupManager
                            .checkAndKillTasksIfExistFailedOrKilled(tasks, true);
                    while (!hasKillTasksIfExistFailedOrKilled) {
                        LOG.info("Waiting for all subtasks stop. sleep 10S.");
                        Thread.sleep(10000);
                        hasKillTasksIfExistFailedOrKilled = backupManager
                                .checkAndKillTasksIfExistFailedOrKilled(tasks, true);
                    }
                } catch (InterruptedException e) {
                    // The interrupt is rethrown so the caller's finally block in stop still
                    // releases the stop lock and stop flag.
                    LOG.error("Failed to stop subtasks. InterruptedException occured!");
                    throw e;
                }
            }
        }
        // step5: a task left in the data loading stage cannot be rolled back
        if (TaskStatus.LOADHFILE == taskState) {
            // Uses the status read again after waiting, so a task that reached LOADHFILE during
            // the stop is reported as needing a rerun instead of being rolled back.
            LOG.warn(RETRY_RESTORE_MSG);
            return false;
        } else {
            // Rolls the task status back with the flag set to true; the manager's result becomes
            // the stop result.
            return backupManager.rollbackTaskStatus(true);
        }
    }

    /**
     * Checks lock existence once at entry and sets a watch on the lock. If no status znode exists,
     * it returns at once. Otherwise, when the lock existed, it spins in 10 ms steps until
     * setTaskExit is called, then reports whether the status znode has gone. A missing lock at
     * entry skips the wait entirely.
     */
    private boolean checkTaskFinished(TaskType taskType)
            throws KeeperException, InterruptedException {
        // watchAndCheckExists leaves a watch on the lock znode, so its deletion triggers the lock
        // listener that sets taskExited.
        boolean isLockExist = ZKUtil.watchAndCheckExists(watcher, watcher.getLock());
        if (taskFinished(taskType)) {
            return true;
        }
        // taskExited is set by the lock node listener once the running task has exited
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
     * An absent status znode means no task is in progress. The stop flag is cleared here as a side
     * effect, so a stop that finds nothing does not leave the flag set.
     */
    private boolean taskFinished(TaskType taskType) throws KeeperException, InterruptedException {
        TaskStatus taskState = BackupZooKeeper.getTaskState(watcher);
        if (null == taskState) {
            BackupZooKeeper.setStopNodeData(watcher, false);
            LOG.info("No task needs to be stopped.");
            return true;
        } else {
            return false;
        }
    }

    /**
     * The checks run in order: admin authority, no stop in progress, no abnormally ended stop,
     * then the lock attempt. The lock is tried last so that a failed check never holds it.
     */
    private void checkAuthAndTryLockForStartTask(TaskType taskType)
            throws KeeperException, IOException, InterruptedException {
        if (!hbaseUtil.isAdminAuthority()) {
            throw new IOException(
                    String.format(Locale.ROOT, "You are not allowed to perform the %s operation.", taskType));
        }
        // a stop operation is in progress
        if (BackupZooKeeper.checkNodeExist(watcher, watcher.getStopLock())) {
            throw new IOException("Stopping the backup task... Do not perform other operations.");
        }
        // the previous stop operation did not finish normally
        if (BackupZooKeeper.isLastStopTaskAbnormal(watcher)) {
            // The previous stop is reported only when a task type is still recorded; otherwise the
            // start continues.
            TaskType lastTaskType = BackupZooKeeper.getTaskType(watcher);
            if (null != lastTaskType) {
                throw new IOException(String.format(Locale.ROOT,
                        "An exception occurred when stopping the %s task. Please perform the stop_%s operation first.",
                        lastTaskType, lastTaskType));
            }
        }
        // Reading the stop znode with a watch arms the stop listener, so a stop requested while
        // this task runs calls back into requestStop().
        ZKUtil.getDataAndWatch(watcher, watcher.getStop());
        // A null result is treated as the lock being acquired. Otherwise the result names the task
        // type that already holds the lock.
        String lockType = BackupZooKeeper.tryLockAndGetDataIfExist(watcher, taskType);
        checkAndThrowException(lockType);
    }

    /**
     * A null lock result clears any stale stop request before the new task starts. BACKUP or
     * RESTORE data throws the matching running exception, and any other value is only logged.
     */
    private void checkAndThrowException(String lockType) throws IOException {
        if (null == lockType) {
            requestStop = false;
        } else {
            if (lockType.equals(TaskType.BACKUP.toString())) {
                throw new BackupRunningException("Performing the backup task...");
            } else if (lockType.equals(TaskType.RESTORE.toString())) {
                throw new RestoreRunningException("Performing the restore task...");
            } else {
                LOG.info("BackupAdmin.java-checkAndThrowException");
            }
        }
    }

    /**
     * Stopping requires admin authority, a recorded task type equal to the requested one, and the
     * stop lock. For example, stop_backup while a restore is recorded throws and names
     * stop_RESTORE. Clearing taskExited after taking the lock ensures only an exit seen during
     * this stop ends the wait.
     */
    private void checkAuthorityAndTryLockForStopTask(TaskType stopTaskType)
            throws IOException, KeeperException, InterruptedException {
        if (!hbaseUtil.isAdminAuthority()) {
            throw new IOException(String.format(Locale.ROOT,
                    "You are not allowed to perform the stop_%s operation.", stopTaskType));
        }
        TaskType runTaskType = BackupZooKeeper.getTaskType(watcher);
        if (null == runTaskType) {
            throw new IOException("No task needs to be stopped.");
        } else {
            if (runTaskType != stopTaskType) {
                throw new IOException(String.format(Locale.ROOT,
                        "Performing the %s task... To stop it, please perform the stop_%s operation.",
                        runTaskType, runTaskType));
            } else {
                LOG.info("BackupAdmin.java-checkAuthorityAndTryLockForStopTask");
                if (!BackupZooKeeper.tryStopLock(watcher)) {
                    throw new IOException("Stopping the task... Do not stop it repeatedly.");
                }
                taskExited = false;
            }
        }
    }

    /**
     * An abnormally ended previous task must be rolled back or resumed first. The start message is
     * logged only when the task actually proceeds, either here or after a successful rollback in
     * cleanLastTask.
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
     * If the status is still START, nothing has been submitted, so the handler for that status
     * rolls back with the flag false, and the task starts over only if the rollback succeeds. With
     * any later status, for example SUBMITMR, the method returns true and startTask continues from
     * that status.
     */
    private boolean cleanLastTask(TaskInfo taskInfo)
            throws KeeperException, IOException, InterruptedException {
        TaskStatus state = BackupZooKeeper.getTaskState(watcher);
        if (!isMRTaskStarted()) {
            LOG.info(String.format(Locale.ROOT,
                    "The previous %s task stopped abnormally. The system starts deleting temporary data.",
                    taskInfo.getType()));
            StateHandle handlerState = statusMap.get(state);
            boolean rollBackResult = handlerState.rollback(false);
            if (rollBackResult) {
                startTaskMSG(taskInfo);
            }
            return rollBackResult;
        } else {
            LOG.info(String.format(Locale.ROOT,
                    "The previous %s task stopped abnormally, but all the subtasks have been submitted. The system continues the task from the point where the previous task stopped.",
                    taskInfo.getType()));
            return true;
        }
    }

    /**
     * Creates the type and status znodes, then calls the handler for the current status until the
     * status leaves START. A failing handler is rolled back with the flag true, and false is
     * returned. Later stages run in a BackupWorker that is joined, so the caller blocks until the
     * whole task ends.
     */
    private boolean startTask(TaskInfo taskInfo)
            throws KeeperException, IOException, InterruptedException {
        createInitNodeForTask(taskInfo);

        // drive the state handlers until the MR jobs have been submitted
        boolean hasMrTaskStarted = isMRTaskStarted();
        // An absent status counts as not started, and so does START; any other status ends this
        // synchronous phase.
        while (!hasMrTaskStarted) {
            TaskStatus state = BackupZooKeeper.getTaskState(watcher);
            StateHandle handlerState = statusMap.get(state);
            if (!handlerState.handle(taskInfo)) {
                handlerState.rollback(true);
                return false;
            }
            hasMrTaskStarted = isMRTaskStarted();
        }
        // The stop listener may have set requestStop while the handlers above were running; the
        // worker is then not launched.
        if (!requestStop) {
            // the remaining stages run in the worker thread
            backupWorker = new BackupWorker(backupManager, watcher, statusMap, taskInfo.getType());
            // The worker receives the same statusMap and backupManager, so it continues with the
            // same handler objects.
            backupWorker.start();
            try {
                // An interrupted join still waits for the worker to finish, then rethrows the
                // interrupt.
                backupWorker.join();
            } catch (InterruptedException e) {
                LOG.error("Thread was interrupted. InterruptedException occured!");
                // The join is repeated until the worker is dead. This method never returns or
                // throws while the worker is still running, so the lock released by the caller's
                // finally block is not freed too early.
                while (backupWorker.isAlive()) {
                    try {
                        backupWorker.join();
                    } catch (InterruptedException ignored) {
                        LOG.error("Thread was interrupted. InterruptedException occured!");
                    }
                }
                throw e;
            }
            return true;
        } else {
            LOG.warn(
                    String.format(Locale.ROOT, "Operation failed because the %s task has stopped.", taskInfo.getType()));
            return false;
        }
    }

    /**
     * Records the task type when none is stored. A different leftover type blocks the new task,
     * for example a BACKUP start while RESTORE is still recorded. The status is set to START only
     * when absent, so a resumed task keeps its later status.
     */
    private void createInitNodeForTask(TaskInfo taskInfo)
            throws KeeperException, IOException, InterruptedException {
        TaskType lastTaskType = BackupZooKeeper.getTaskType(watcher);
        if (null == lastTaskType) {
            BackupZooKeeper.createAndSetData(watcher, watcher.getTaskType(), taskInfo.getType().toString());
        } else if (lastTaskType != taskInfo.getType()) {
            throw new IOException(String.format(Locale.ROOT,
                    "The previous %s task stopped abnormally. Please perform the %s operation first.", lastTaskType,
                    lastTaskType));
        }
        if (null == BackupZooKeeper.getTaskState(watcher)) {
            BackupZooKeeper.createAndSetData(watcher, watcher.getTaskState(), TaskStatus.START.toString());
        }
    }

    /**
     * Backups log their table list and output directory; restores log their input directory.
     */
    private void startTaskMSG(TaskInfo taskInfo) {
        if (taskInfo.getType() == TaskType.BACKUP) {
            String tableDescriptor = BackupUtil.getListContext(taskInfo.getTableNames());
            LOG.info(String.format(Locale.ROOT,
                    "Start backup task, the mode is %s, the output is %s, all tables are %s.", taskInfo.getMode(),
                    taskInfo.getOutput(), tableDescriptor));
        } else {
            LOG.info(String.format(Locale.ROOT, "Start restore task, the mode is %s, the input is %s.",
                    taskInfo.getMode(), taskInfo.getInput()));
        }
    }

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
     * Public so the stop node listener, which receives this instance, can signal a stop request.
     */
    public void requestStop() {
        requestStop = true;
    }

    /**
     * Public so the lock node listener can report that the running task released its lock.
     */
    public void setTaskExit() {
        taskExited = true;
    }

    /**
     * Any stored status other than START counts as started, including MRDONE and LOADHFILE.
     */
    private boolean isMRTaskStarted() throws KeeperException, InterruptedException {
        TaskStatus state = BackupZooKeeper.getTaskState(watcher);
        if (null == state) {
            return false;
        } else {
            return (state != TaskStatus.START);
        }
    }

    /**
     * The directory name is built from the mode and both time stamps and then appended to the
     * output root.
     */
    private String joinBackupTaskPath(String path, TaskMode mode, long startTime, long endTime) {
        String backupTaskDir = BackupUtil.joinBackupName(mode, startTime, endTime);
        return BackupUtil.joinPath(path, backupTaskDir);
    }

    /**
     * All tables chosen for backup are listed and validated first. Their creation times are then
     * read from HDFS. An incremental backup also requires a full backup record and matching
     * creation times stored in ZooKeeper before the time range is fixed.
     */
    private TaskInfo initTaskInfoForBackup(String strTaskMode, String output)
            throws IOException, KeeperException, InterruptedException {
        //check table valid
        List<String> tables = hbaseUtil.listTblNamesForBackup();
        if (CollectionUtils.isEmpty(tables)) {
            throw new IOException("There is not table which need backup.");
        }
        for (String tableName : tables) {
            hbaseUtil.checkTableValid(tableName);
        }

        TaskMode taskMode = TaskMode.getTaskModeFromString(strTaskMode);

        // These creation times are stored in the TaskInfo, and incremental backups compare them
        // with the values saved in ZooKeeper.
        Map<String, Long> tablesCreatedTime = hdfsUtil.getTablesCreatedTime(tables);
        // an incremental backup needs a previous full backup and unchanged tables
        if (taskMode == TaskMode.INC) {
            checkExistingBackupFiles();
            Map<String, Long> tablesCreatedTimeInZK = BackupZooKeeper
                    .listTableCreatedTimeChildrenNodeValue(watcher);
            if (MapUtils.isEmpty(tablesCreatedTimeInZK)) {
                throw new IOException(
                        "Table creation/modification time stamp doesn't exist for previous backup task.");
            }
            checkTableInfoModified(tablesCreatedTime, tablesCreatedTimeInZK);
        }
        // The end time stamp used in the directory name is the record form taken from the cluster
        // time stamp pair.
        TimeStampPair tsPair = getTimeStampPair(taskMode);
        String backupTaskPath = joinBackupTaskPath(output, taskMode, tsPair.getStartTimsStamp(),
                tsPair.getEndTimeStampPair().getEndTimeStampForRecord());

        return new TaskInfo(taskMode, TaskType.BACKUP, tsPair, backupTaskPath, tables, tablesCreatedTime);
    }

    /**
     * The label must match (full|inc)_<14 digits>_<14 digits>, for example "inc_" followed by two
     * 14-digit times. The mode is taken from that prefix. Restored data goes to the restore output
     * root, which defaults to /user/hbase/hbaseRestore.
     */
    private TaskInfo initTaskInfoForRestore(String label, String input, boolean failIfTablesExist, boolean deleteTableIfExist)
            throws IOException {
        if (!BackupUtil.checkStringFormat(label, "^(full|inc)_\\d{14}_\\d{14}$")) {
            throw new IOException(String.format(Locale.ROOT,
                    "The restore label '%s' format is incorrect. The format must be full(inc)_start time_end time.",
                    label));
        }
        TaskMode mode = TaskMode.getTaskModeFromString(Record.getModeFromRecord(label));
        String output = conf.get("hbase.huawei.restore.output", "/user/hbase/hbaseRestore");
        backupManager.getAllRestoreLabelsPath(input, label, mode);
        // Existing user tables are handled before the TaskInfo is built, so a deleted or rejected
        // table set stops the restore before any task znode is written.
        checkUserTblsExist(failIfTablesExist, deleteTableIfExist);
        return new TaskInfo(mode, TaskType.RESTORE, label, input, output);
    }

    /**
     * A stored end time stamp of Long.MIN_VALUE is treated as no previous backup, which rejects
     * INC. An incremental range starts at the last stored end time stamp, and a full backup starts
     * at 0. Both take their end from the current cluster time stamp.
     */
    private TimeStampPair getTimeStampPair(TaskMode taskMode)
            throws KeeperException, IOException, InterruptedException {
        // end time stamp of the last backup task stored in ZK
        long lastBackupTaskEndTimeStamp = BackupZooKeeper.getTimeStamp(watcher);
        if (lastBackupTaskEndTimeStamp == Long.MIN_VALUE && TaskMode.INC == taskMode) {
            throw new IllegalArgumentException("Please perform full backup first.");
        }
        long startTime = (TaskMode.INC == taskMode) ? lastBackupTaskEndTimeStamp : 0;
        EndTimeStampPair endTime = hbaseUtil.getClusterTimeStamp();
        return new TimeStampPair(startTime, endTime);
    }

    /**
     * Returns at most one line, and a running task takes precedence. For example, a leftover
     * BACKUP status with a RESTORE lock present yields the RESTORE running message, not the
     * warning.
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
        // a lock node with data means a task is running
        if (null != taskType) {
            msg = "INFO : The " + taskType + " task is running.";
        }
        return msg;
    }

    /**
     * A status znode without a lock node means a task left its state behind without a live owner.
     */
    private boolean isLastTaskAbnormalFinished()
            throws KeeperException, InterruptedException {
        return (!BackupZooKeeper.checkNodeExist(watcher, watcher.getLock()) && (null != BackupZooKeeper
                .getTaskState(watcher)));
    }

    private void setRestoreTimeStamp(long timeStamp) {
        this.conf.set("hbase.restore.ts", String.valueOf(timeStamp));
    }

    /**
     * Returns early when no user tables exist. In delete mode, each user table is disabled if
     * enabled and then deleted, and the index meta table is deleted last. Otherwise
     * failIfTablesExist rejects any user table, with a specific message when hbase:namespace is
     * among them. Without that flag, only disabled tables are rejected.
     */
    private void checkUserTblsExist(boolean failIfTablesExist, boolean deleteTableIfExist)
            throws IOException {
        List<String> tableNames = hbaseUtil.listTblNamesCreatedByUser();
        if (null == tableNames || tableNames.isEmpty()) {
            return;
        }
        if (deleteTableIfExist) {
            boolean isIndexTableExist = false;
            for (String tableName : tableNames) {
                // The index meta table is only noted here, so it is removed after the tables that
                // may depend on it.
                if (Constants.INDEX_META_TABLE.equals(TableName.valueOf(tableName))) {
                    isIndexTableExist = true;
                    continue;
                }
                TableName hbaseTableName=TableName.valueOf(tableName);
                if (hbaseUtil.isTableEnabled(hbaseTableName)){
                    hbaseUtil.disableTable(hbaseTableName);
                }
                hbaseUtil.deleteTable(hbaseTableName);
            }
            // the index meta table is deleted after all user tables
            if (isIndexTableExist) {
                if (hbaseUtil.isTableEnabled(Constants.INDEX_META_TABLE)) {
                    hbaseUtil.disableTable(Constants.INDEX_META_TABLE);
                }
                hbaseUtil.deleteTable(Constants.INDEX_META_TABLE);
            }
        } else {
            if (failIfTablesExist
                    && tableNames.contains(TableName.NAMESPACE_TABLE_NAME.getNameAsString())) {
                throw new IOException("The restore cannot be performed because there is hbase:namespace table.");
            } else if (failIfTablesExist) {
                throw new IOException("The restore cannot be performed because there are user tables.");
            }
            for (String tableName : tableNames) {
                if (hbaseUtil.isTableDisabled(TableName.valueOf(tableName))) {
                    throw new IOException("The table " + tableName + " is disabled.");
                }
            }
        }
    }

    /**
     * First compares table counts: more tables now means a table was created, and fewer means one
     * was deleted. With equal counts, a name unknown to ZooKeeper also counts as created.
     * Otherwise every table whose creation time differs is collected and sorted. For example,
     * ZooKeeper {a:1, b:2} against current {a:1, b:5} throws with "The table is b".
     */
    private void checkTableInfoModified(Map<String, Long> tablesCreatedTime,
                                        Map<String, Long> tablesCreatedTimeInZK)
            throws IOException {
        if (MapUtils.isEmpty(tablesCreatedTime)) {
            throw new IOException("The HBase cluster has table deleted. please perform full backup.");
        }
        if (CollectionUtils.isEmpty(tablesCreatedTime.entrySet())) {
            throw new IOException("The HBase cluster has table deleted. please perform full backup.");
        }
        if (MapUtils.isEmpty(tablesCreatedTimeInZK)) {
            throw new IOException("Had not perform full backup yet. please perform full backup.");
        }

        if (tablesCreatedTime.size() > tablesCreatedTimeInZK.size()) {
            throw new IOException("The HBase cluster has table created. please perform full backup.");
        } else if (tablesCreatedTime.size() < tablesCreatedTimeInZK.size()) {
            throw new IOException("The HBase cluster has table deleted. please perform full backup.");
        }

        List<String> changedTables = new ArrayList<>(10);
        for (Map.Entry<String, Long> entry : tablesCreatedTime.entrySet()) {
            if (null == entry) {
                continue;
            }
            String table = entry.getKey();
            long createdTime = entry.getValue();
            if (tablesCreatedTimeInZK.containsKey(table)) {
                if (createdTime != tablesCreatedTimeInZK.get(table)) {
                    changedTables.add(table);
                }
            } else {
                throw new IOException("The HBase cluster has table created. please perform full backup.");
            }
        }
        Collections.sort(changedTables);
        String preMSG =
                "You can perform only full backup. Inc backup is not allowed because the table structure has been changed.";
        // The message uses the singular form for one changed table and the plural form for
        // several; no changed tables means the check passes.
        if (changedTables.size() == 1) {
            throw new IOException(
                    preMSG + " The table is " + BackupUtil.getListContext(changedTables) + '.');
        } else if (changedTables.size() > 1) {
            throw new IOException(
                    preMSG + " The tables are " + BackupUtil.getListContext(changedTables) + '.');
        }
    }

    /**
     * Closes the watcher and the three helpers in one call.
     */
    @Override
    public void close() throws IOException {
        IOUtils.close(new Closeable[] {watcher, hbaseUtil, hdfsUtil, mrUtil});
    }

    /**
     * Only flags the abort; running tasks and watchers are left untouched.
     */
    @Override
    public void abort(String s, Throwable throwable) {
        isAbort = true;
    }

    @Override
    public boolean isAborted() {
        return isAbort;
    }

    /**
     * Passes if any backup record name contains "full", wherever it appears in the list. An empty
     * record list, or one with only incremental names, throws.
     */
    private void checkExistingBackupFiles()throws IOException, KeeperException, InterruptedException{
        //检查HBase集群是否存在上一次全备份文件
        boolean hasFullBackupFile = true;
        List<BackupResult> recrodList = backupManager.getAllRecordsInfo();
        if (!recrodList.isEmpty()) {
            for (BackupResult backupFile : recrodList) {
                if (backupFile.getBackupName().contains("full")) {
                    hasFullBackupFile = true;
                    break;
                } else {
                    hasFullBackupFile = false;
                }
            }
        } else {
            hasFullBackupFile = false;
        }
        if (!hasFullBackupFile) {
            throw new IOException(
                    "The HBase cluster has no previous full backup file, please perform full backup.");
        }
    }
}
