/*
 * Coordinates backup and restore of HBase tables by keeping each job's state in ZooKeeper nodes
 * under the watcher's paths, while the data itself goes to HDFS and MapReduce. At start it records
 * the output path, then splits the work into one sub-task per table and stores each as a ZooKeeper
 * child node. For a backup it first writes table descriptors and split keys to HDFS. For a restore
 * it validates the label chain and creates missing tables. Sub-tasks are read back with
 * getAllTasksFromZK, submitted as MapReduce jobs, polled, and killed as a group once one fails
 * while others still run; each status change is written back to the task's child node. On
 * completion the results, or the table creation times, are written to ZooKeeper in one batch, and
 * rollbackTaskStatus removes temporary HDFS data and the task nodes.
 */
package com.huawei.hadoop.hbase.backup.client;

import com.huawei.hadoop.hbase.backup.BackupResult;
import com.huawei.hadoop.hbase.backup.BackupUtil;
import com.huawei.hadoop.hbase.backup.HTableInfo;
import com.huawei.hadoop.hbase.backup.TimeStampPair;
import com.huawei.hadoop.hbase.backup.task.BackupTask;
import com.huawei.hadoop.hbase.backup.task.MRTask;
import com.huawei.hadoop.hbase.backup.task.Record;
import com.huawei.hadoop.hbase.backup.task.RestoreTask;
import com.huawei.hadoop.hbase.backup.task.Task;
import com.huawei.hadoop.hbase.backup.task.TaskFactory;
import com.huawei.hadoop.hbase.backup.task.TaskInfo;
import com.huawei.hadoop.hbase.backup.task.TaskMode;
import com.huawei.hadoop.hbase.backup.task.TaskType;
import com.huawei.hadoop.hbase.backup.zookeeper.BackupZooKeeperWatcher;

import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.HBaseUtil;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.hindex.common.Constants;
import org.apache.hadoop.hbase.security.access.AccessControlClient;
import org.apache.hadoop.hbase.security.access.PermissionStorage;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.zookeeper.KeeperException;

/**
 * This class is used to manage the backup tasks
 * Also it is considered as a tool.
 * Actually it wraps a lot of operations from Client, ZooKeeper and MapReduce util tools.
 */
public class BackupManager {

    private static final Log LOG = LogFactory.getLog(BackupManager.class.getName());
    /**ZooKeeper*/
    private BackupZooKeeperWatcher watcher;
    /**HBase util is used to operate HBase*/
    private HBaseUtil hbaseUtil;
    /**HDFS util is used to operate HDFS*/
    private HDFSUtil hdfsUtil;
    /** MapReduce util used to submit Job*/
    private MapReduceUtil mrUtil;
    /**whether the task needs to be stopped*/
    private boolean requestStop;

    public BackupManager(BackupZooKeeperWatcher watcher, HBaseUtil hbaseUtil, HDFSUtil hdfsUtil, MapReduceUtil mrUtil) {
        // Stores the collaborators as given, with no null checks, so each must be usable before
        // any method that reaches it is called.
        this.watcher = watcher;
        this.hbaseUtil = hbaseUtil;
        this.hdfsUtil = hdfsUtil;
        this.mrUtil = mrUtil;
    }

    public List<Task> getAllTasksFromZK() throws KeeperException, InterruptedException {
        // Each child of the task node holds one serialized sub-task; the values are read in the
        // order the helper returns them.
        List<byte[]> tasks = BackupZooKeeper.listTaskChildrenNodeValue(watcher, watcher.getTask());
        if (null == tasks) {
            // Returns null rather than an empty list when the children cannot be listed, so
            // callers must check for null.
            return null;
        }

        List<Task> taskList = new ArrayList<Task>(10);
        Task task = null;
        for (byte[] byteTask : tasks) {
            // TaskFactory rebuilds a BackupTask or RestoreTask from the stored bytes; no entry is
            // skipped, so the list size equals the child count.
            task = TaskFactory.createTask(byteTask);
            taskList.add(task);
        }
        return taskList;
    }

    public String getTasksDescFromZK(List<Task> tasks) {
        StringBuffer runningMSG = new StringBuffer();
        TaskCounter taskCounter =  new TaskCounter();
        // Only the five states below are counted, so the per-state totals add up to the total only
        // if every task is in one of them.
        taskCounter.setTotalTasks(tasks.size());
        DecimalFormat dcmFmt = new DecimalFormat("0.00");
        // calculate success, running, failure and initiated task numbers

        MRTask task = null;
        JobStatus.State state = null;
        for (Task mapreduceTask : tasks) {
            task = mapreduceTask.getMRTask();
            state = task.getState();

            // the status is null, the task was not submitted to the MapReduce
            if (null == state) {
                taskCounter.incrUnSubmittedTasks();
                continue;
            }
            switch (state) {
            case SUCCEEDED:
                taskCounter.incrSuccessTasks();
                break;
            case FAILED:
                taskCounter.incrFailedTasks();
                break;
            case KILLED:
                taskCounter.incrKilledTasks();
                break;
            case RUNNING:
                taskCounter.incrRunningTasks();
                // Only running tasks get a progress line, so failed or finished tables are not
                // listed individually in the summary.
                buildRunningDetail(runningMSG, dcmFmt, task, mapreduceTask);
                break;
            case PREP:
                taskCounter.incrPreparingTasks();
                break;
            default:
                break;
            }
        }

        return buildTaskDetails(runningMSG, taskCounter);
    }

    private void buildRunningDetail(StringBuffer runningMSG, DecimalFormat dcmFmt, MRTask task, Task mapreduceTask) {
        String lineSep = System.getProperty("line.separator");
        // Progress values are fractions scaled to percent with two decimals, so a map progress of
        // 0.4567 prints as "45.67%"; each entry ends with a line separator and two spaces of
        // indent for the next.
        runningMSG.append("  table ").append(mapreduceTask.getTableName()).append(", map ")
        .append(dcmFmt.format(task.getMapProcess() * 100)).append("%, reduce ")
        .append(dcmFmt.format(task.getReduceProcess() * 100)).append("% ").append(lineSep).append("  ");
    }

    private String buildTaskDetails(StringBuffer runningMSG, TaskCounter taskCounter) {
        StringBuilder msg = new StringBuilder();
        String lineSep = System.getProperty("line.separator");
        // Lays out the counter block first and then the running-task detail lines built during the
        // state loop.
        msg.append(lineSep)
        .append(" The total ").append(taskCounter.getTotalTasks()).append(" sub MapReduce tasks ").append(lineSep)
        .append("   Succeeded  : ").append(taskCounter.getSuccessTasks()).append(lineSep)
        .append("   Failed     : ").append(taskCounter.getFailedTasks()).append(lineSep)
        .append("   Killed     : ").append(taskCounter.getKilledTasks()).append(lineSep)
        .append("   Prepared   : ").append(taskCounter.getPreparingTasks()).append(lineSep)
        .append("   Unsubmitted: ").append(taskCounter.getUnSubmittedTasks()).append(lineSep)
        .append("   Running    : ").append(taskCounter.getRunningTasks()).append(lineSep)
        .append("  ").append(runningMSG);
        return msg.toString();
    }

    /**
     * Delete temporary data in HDFS if the task failed
     * @return true if the operation success, false otherwise
     */
    public boolean deleteTmpDataFile() throws KeeperException, IOException, InterruptedException {
        // Get temporary data that may be generated by the failed backup.
        String output = BackupZooKeeper.getTaskOutputData(watcher);
        String mrWorkDir = BackupZooKeeper.getMRWorkDir(watcher);

        // Use filter to delete the reference file
        BackupPathFilter pf = new BackupPathFilter();
        // The MR work dir is cleaned first and only of entries accepted by BackupPathFilter;
        // because && short-circuits, the output path is left in place if that first delete fails.
        return hdfsUtil.delete(mrWorkDir, pf)	&& hdfsUtil.delete(output);
    }

    public boolean dealTaskStartState(TaskInfo taskInfo) throws IOException, KeeperException {
        // The output path is written before any other start work so that a later rollback can find
        // and delete it even if the rest of this step fails.
        BackupZooKeeper.createAndSetData(watcher, watcher.getOutput(), taskInfo.getOutput());

        if (taskInfo.getType() == TaskType.BACKUP) {
            return dealTaskStartStateForBackup(taskInfo);
        } else {
            return dealTaskStartStateForRestore(taskInfo);
        }
    }

    private boolean dealTaskStartStateForBackup(TaskInfo taskInfo) throws KeeperException, IOException {
        // Sub-task nodes are created only after both the table descriptors and the split keys were
        // written, so a failed write leaves no tasks to submit.
        if (writeAllTableInfosAndSplitRowKeysToHDFS(taskInfo)) {
            List<Task> tasks = initAllMapReduceTasks(taskInfo);
            BackupZooKeeper.createTaskChildrenNode(watcher, tasks);
            return true;
        } else {
            return false;
        }
    }

    private boolean dealTaskStartStateForRestore(TaskInfo taskInfo) throws KeeperException, IOException {
        // Resolves the chain of labels to restore and verifies each label's files before any table
        // is touched.
        List<String> labels = getAllRestoreLabelsPath(taskInfo.getInput(),
                taskInfo.getLabel(), taskInfo.getMode());
        checkLabels(taskInfo.getInput(), labels);
        // Table definitions come only from the requested label; older labels in an incremental
        // chain contribute data but not table structure.
        Map<String, HTableInfo> needRestoreTables = needRestoreTablesForLabel(taskInfo.getInput(), taskInfo.getLabel());

        if (MapUtils.isEmpty(needRestoreTables)) {
            LOG.error("No table needs to restored.");
            return false;
        }

        // MULTI mode does not create tables.
        if (TaskMode.MULTI != taskInfo.getMode()) {
            // In MULTI mode the tables must already exist, because checkHTableDescriptor below
            // reads the descriptor of each existing table.
            createTablesIfNotExist(needRestoreTables);
        }
        // Creation times are fetched after tables are created, so they belong to the tables as
        // they now exist in the cluster.
        Map<String, Long> tablesCreatedTime = hdfsUtil.getTablesCreatedTime(new ArrayList<String>(needRestoreTables.keySet()));
        taskInfo.setTableAndCreatedTime(tablesCreatedTime);

        checkHTableDescriptor(needRestoreTables);
        // One TaskInfo is built per label and each one produces its own set of sub-task child
        // nodes, so a restore of N labels creates N groups of tasks under the same task node.
        List<TaskInfo> taskInfos = initAllTaskInfosForRestore(taskInfo, labels, needRestoreTables.keySet());
        List<Task> mrTasks = null;
        for (TaskInfo task : taskInfos) {
            mrTasks = initAllMapReduceTasks(task);
            BackupZooKeeper.createTaskChildrenNode(watcher, mrTasks);
        }
        return true;
    }

    public List<String> getAllRestoreLabelsPath(String inputPath, String srcLabel, TaskMode taskMode) throws IOException {
        if (taskMode == null) {
            // The mode is checked first because the label list below differs between incremental
            // mode and every other mode.
            throw new IOException("Task mode was not specified.");
        }

        List<String> paths = hdfsUtil.listSubDirOrFile(inputPath, true);

        if (CollectionUtils.isEmpty(paths)) {
            throw new IOException("The input sub paths cannot be empty.");
        }

        List<String> results = new ArrayList<String>(10);

        // The label must be a direct entry of the input directory; a missing label is an error
        // rather than an empty result.
        if (!paths.contains(srcLabel)) {
            throw new IOException("The restore label does not exist in the input path.");
        }

        if (TaskMode.INC.equals(taskMode)) {
            // Incremental mode walks back from the label to a full backup; any other mode restores
            // the single label.
            return findAllRestoreLabels(paths, srcLabel);
        } else {
            results.add(srcLabel);
        }

        return results;
    }

    private List<String> findAllRestoreLabels(List<String> labels, String restoreLabel) throws IOException {
        // The returned list starts with the requested label and then moves back in time, one label
        // per step.
        List<String> results = new ArrayList<String>(10);
        String targetLabel = restoreLabel;
        results.add(restoreLabel);
        String labelStartTime = null;
        String labelEndTime = null;
        boolean labelFound = false;

        // Each pass looks for the label whose end time equals the current label's start time and
        // makes it the new current label; the loop ends when no such label exists. For example,
        // labels A (full, t0 to t1), B (t1 to t2) and C (t2 to t3) restored from C yield [C, B,
        // A].
        do {
            labelFound = false;
            labelStartTime = Record.getStartTimeFromRecord(targetLabel);
            for (String label : labels) {
                labelEndTime = Record.getEndTimeFromRecord(label);
                if (labelEndTime.equals(labelStartTime)) {
                    results.add(label);
                    targetLabel = label;
                    labelFound = true;
                    break;
                }
            }
        } while (labelFound);

        String firstLabelMode = Record.getModeFromRecord(targetLabel);
        // The oldest label reached must be a full backup, otherwise the chain has a gap and the
        // restore cannot be complete.
        if (TaskMode.FULL.toString().equals(firstLabelMode)) {
            return results;
        }

        String finalStartTime = Record.getStartTimeFromRecord(targetLabel);
        // The message gives the start time of the oldest label found, which is where the chain
        // breaks.
        throw new IOException("The restore labels are incomplete. The labels before " + finalStartTime + " do not exist.");
    }

    private Map<String, HTableInfo> needRestoreTablesForLabel(String input, String label) throws IOException {
        String path = BackupUtil.joinPath(input, label);
        // Split keys and descriptors are both stored in the label directory; if either is missing
        // or empty the method returns null, which the caller treats as nothing to restore.
        Map<String, List<byte[]>> tableAndSplitRowKeys = hdfsUtil.getSplitRowKeys(path);
        if (null == tableAndSplitRowKeys || tableAndSplitRowKeys.size() == 0) {
            return null;
        }

        List<TableDescriptor> htds = hdfsUtil.getTablesInfo(path);
        if (CollectionUtils.isEmpty(htds)) {
            return null;
        }

        Map<String, HTableInfo> tablesInfo = new HashMap<String, HTableInfo>(16);
        String tableName = null;
        boolean isAccessControllerRunning = hbaseUtil.isAccessControllerRunning();
        for (TableDescriptor htd : htds) {
            // The ACL table is dropped from the restore set when the access controller is not
            // running, since there is nothing in the cluster to enforce its entries.
            if (!isAccessControllerRunning && AccessControlClient.ACL_TABLE_NAME.equals(htd.getTableName())) {
                LOG.warn("Access controller is not running and skip resotre table hbase:acl.");
                continue;
            }

            tableName = htd.getTableName().toString();
            // The split keys are looked up by the descriptor's table name string, so a table with
            // no entry in the split key map gets null keys.
            tablesInfo.put(tableName, new HTableInfo(htd, tableAndSplitRowKeys.get(tableName)));
        }

        return tablesInfo;
    }

    private void checkLabels(String input, List<String> labels) throws IOException {
        for (String label : labels) {
            // Each label is checked as its full path under the input directory, and the first
            // invalid label aborts the restore with its IOException.
            checkLabel(BackupUtil.joinPath(input, label));
        }
    }

    /**
     * check the specified label paths are valid.
     * simply check the tableinfo file in the HDFS cluster and compare it with the stored table data
     * @param label the path that stores the backup data
     * @throws IOException if the physical backup files in HDFS are unavailable or missing.
     */
    private void checkLabel(String label) throws IOException {
        // Table names come from the data directories on HDFS, while the descriptors come from the
        // saved tableinfo file; the two must agree.
        List<String> tables = BackupUtil.getTableNamesFromStorePath(label, hdfsUtil);
        List<TableDescriptor> htds = hdfsUtil.getTablesInfo(label);
        if (CollectionUtils.isEmpty(htds)) {
            throw new IOException("Fatal error: The tableinfo file in the label " + label + " cannot be empty.");
        }

        // Equal counts plus the name check below mean each descriptor has a matching data
        // directory.
        if (tables.size() != htds.size()) {
            throw new IOException("Fatal error: The backup data is unavailable" +
                    " because "
                    + " the recorded backup tables are different from the eixt backup tables.");
        }

        String tableName = null;
        for (TableDescriptor htd : htds) {
            tableName = htd.getTableName().toString();
            // A directory name may carry the "default:" namespace prefix while the descriptor's
            // name does not, so both forms are accepted.
            if (!tables.contains(tableName) && !tables.contains("default:" + tableName)) {
                throw new IOException("Fatal error: The backup table " + tableName + " files are lost.");
            }
        }
    }

    /**
     * Create tables if the tables does not exist.
     * The ACL table is truncated before restoring.
     * The system keeps the old tables if the tables already exist.
     * @param tables the tables to restore
     * @throws IOException
     */
    private void createTablesIfNotExist(Map<String, HTableInfo> tables) throws IOException {
        if (MapUtils.isEmpty(tables)) {
            LOG.debug("Table map is empty");
            return;
        }

        if (CollectionUtils.isEmpty(tables.entrySet())) {
            LOG.debug("Table map set is empty");
            return;
        }

        // System tables are never created here, even when they are part of the restore set.
        List<String> systemTable = hbaseUtil.getSystemTbls();
        HTableInfo hti = null;
        TableDescriptor htd = null;
        TableName tableName = null;

        // The ACL table is truncated before any table is created, so the restore replaces the
        // existing permission entries instead of merging with them.
        truncateACLTable(tables);
        for (Map.Entry<String, HTableInfo> entry : tables.entrySet()) {
            if (null == entry) {
                continue;
            }
            hti = entry.getValue();
            htd = hti.getHTD();
            tableName = htd.getTableName();

            // First pass: only the index meta table, and only when it is in the restore set, is
            // not a system table and does not exist yet.
            if (!systemTable.contains(tableName.toString())
                    && Constants.INDEX_META_TABLE.equals(tableName)
                    && !hbaseUtil.tableExists(tableName)) {
                hbaseUtil.createTable(hti.getHTD(), hti.getSplitRowKeys());
            }
        }

        for (Map.Entry<String, HTableInfo> entry : tables.entrySet()) {
            if (null == entry) {
                continue;
            }
            hti = entry.getValue();
            htd = hti.getHTD();
            tableName = htd.getTableName();

            // Second pass: every other non-system table that does not exist yet, created with the
            // split keys saved at backup time; existing tables are left as they are.
            if (!systemTable.contains(tableName.toString())
                    && !Constants.INDEX_META_TABLE.equals(tableName)
                    && !hbaseUtil.tableExists(tableName)) {
                hbaseUtil.createTable(hti.getHTD(), hti.getSplitRowKeys());
            }
        }

        // After creation the index meta table is disabled if needed and then truncated, so no
        // index definitions remain from before the restore.
        if (hbaseUtil.isTableAvailable(Constants.INDEX_META_TABLE)) {
            if (hbaseUtil.isTableEnabled(Constants.INDEX_META_TABLE)) {
                hbaseUtil.disableTable(Constants.INDEX_META_TABLE);
            }

            // Remove all indexes of both system level and user level
            hbaseUtil.truncateTable(Constants.INDEX_META_TABLE, true);
        }
    }

    private void truncateACLTable(Map<String, HTableInfo> tables) throws IOException {
        // Only acts when the restore set contains the ACL table, matched by its full name string.
        if (tables.containsKey(PermissionStorage.ACL_TABLE_NAME.toString())) {
            // The table is disabled first when it is enabled, and the truncate follows in both
            // cases.
            if (hbaseUtil.isTableEnabled(PermissionStorage.ACL_TABLE_NAME)) {
                hbaseUtil.disableTable(PermissionStorage.ACL_TABLE_NAME);
            }
            // Remove all existing ACL entries
            hbaseUtil.truncateTable(PermissionStorage.ACL_TABLE_NAME, true);
        }
    }

    private List<TaskInfo> initAllTaskInfosForRestore(TaskInfo srcTaskInfo, List<String> labels, Set<String> needCreateTables)
            throws IOException {
        List<TaskInfo> taskInfos = new ArrayList<TaskInfo>(10);
        // Sorts the caller's list in place, and the loop below then runs from the last label down
        // to the first.
        Collections.sort(labels);
        // Starts from the tables needed by the restore; each later pass may only narrow this set.
        List<String> thisLabelMayNeedCreateTables = Arrays.asList(needCreateTables.toArray(new String[needCreateTables.size()]));
        List<String> thisLabelNeedCreateTables = new ArrayList<String>(10);

        for (int index = labels.size() - 1; index >= 0; index--) {
            String label = labels.get(index);
            String labelPath = BackupUtil.joinPath(srcTaskInfo.getInput(), label);
            List<String> tablesInLabelPath = BackupUtil.getTableNamesFromStorePath(labelPath, hdfsUtil);

            for (String labelTable : tablesInLabelPath) {
                // A table directory is kept if its name, or its name without the namespace, is in
                // the previous pass's set. For example, with {a, b} needed, a label holding a, b
                // and c yields [a, b], and an older label holding only a yields [a], so even older
                // labels only consider a.
                if (!thisLabelMayNeedCreateTables.contains(labelTable) && !thisLabelMayNeedCreateTables.contains(TableName.valueOf(labelTable).getQualifierAsString())) {
                    continue;
                }
                thisLabelNeedCreateTables.add(labelTable);
            }
            TaskInfo task = new TaskInfo(srcTaskInfo.getMode(), srcTaskInfo.getType(),
                    label, srcTaskInfo.getInput(), srcTaskInfo.getOutput(), thisLabelNeedCreateTables);
            // All per-label infos share the same creation time map, which initAllMapReduceTasks
            // uses when building restore tasks.
            task.setTableAndCreatedTime(srcTaskInfo.getTableAndCreatedTime());
            taskInfos.add(task);
            // The tables kept for this label become the candidate set for the next, older label.
            thisLabelMayNeedCreateTables = thisLabelNeedCreateTables;
            thisLabelNeedCreateTables = new ArrayList<String>(10);
        }
        return taskInfos;
    }

    private void checkHTableDescriptor(Map<String, HTableInfo> needRestoreTables)
            throws TableNotFoundException, IOException {
        if (MapUtils.isEmpty(needRestoreTables)) {
            LOG.debug("Table map to restore is empty.");
            return;
        }

        if (CollectionUtils.isEmpty(needRestoreTables.entrySet())) {
            LOG.debug("Table map set to restore is empty.");
            return;
        }

        for (Map.Entry<String, HTableInfo> entry : needRestoreTables.entrySet()) {
            if (null == entry) {
                continue;
            }
            String tableName = entry.getKey();
            // Each table in the restore set must exist by now, either created above or already
            // present in MULTI mode.
            TableDescriptor existHTD = hbaseUtil.getTableDescriptor(TableName.valueOf(tableName));
            TableDescriptor restoreHTD = entry.getValue().getHTD();
            Collection<String> existHCD = getHColumnNameAsString(Lists.newArrayList(existHTD.getColumnFamilies()));
            Collection<String> restoreHCD = getHColumnNameAsString(Lists.newArrayList(restoreHTD.getColumnFamilies()));

            String exceptionMSG = String.format(Locale.ROOT, "The user table %s already exists, but the table structure is inconsistent.",
                    tableName);
            // Column families are compared by name only, as sets: equal counts and every backup
            // family present. Existing {cf1, cf2} against backup {cf1, cf3} has equal size but
            // fails on cf3.
            if (existHCD.size() != restoreHCD.size()) {
                throw new IOException(exceptionMSG);
            }

            for (String hcd : restoreHCD) {
                if (!existHCD.contains(hcd)) {
                    throw new IOException(exceptionMSG);
                }
            }
        }
    }

    private Collection<String> getHColumnNameAsString(Collection<ColumnFamilyDescriptor> descriptors) {
        // Keeps the families in descriptor order and copies only their names.
        Collection<String> columnNames = new ArrayList<String>(10);
        for (ColumnFamilyDescriptor hcd : descriptors) {
            columnNames.add(hcd.getNameAsString());
        }

        return columnNames;
    }

    private boolean writeAllTableInfosAndSplitRowKeysToHDFS(TaskInfo taskInfo) throws IOException {
        // Both the split keys and the descriptors are read for the same table list before anything
        // is written.
        Map<String, List<byte[]>> splitRowKeys = hbaseUtil.getTablesSplitRowKeys(taskInfo.getTableNames());
        TableDescriptor[] tables = hbaseUtil.getTableDescriptors(taskInfo.getTableNames());
        // The split keys are written only if the descriptors were saved; a false from either makes
        // the start step fail.
        return writeTableInfoToHDFS(tables, taskInfo.getOutput()) && writeSplitRowKeysToHDFS(splitRowKeys, taskInfo.getOutput());
    }

    private boolean writeTableInfoToHDFS(TableDescriptor[] table, String backupTaskPath) throws IOException {
        return hdfsUtil.saveTablesInfo(Arrays.asList(table), backupTaskPath);
    }

    private boolean writeSplitRowKeysToHDFS(Map<String, List<byte[]>> splitRowKeys, String backupPath) throws IOException {
        return hdfsUtil.saveSplitRowKeys(splitRowKeys, backupPath);
    }

    /**
     * Delete temporary data and clear the task state nodes in ZooKeeper.
     * @param deleteLock whether to delete the lock node as well
     * @return true if the operation is done successfully, false otherwise.
     * @throws KeeperException
     * @throws IOException
     * @throws InterruptedException
     */
    public boolean rollbackTaskStatus(boolean deleteLock) throws KeeperException, IOException, InterruptedException {
        LOG.info("Starting to delete temporary data.");
        // Temporary HDFS data is removed first; if that fails nothing in ZooKeeper is touched and
        // the task state is kept for another attempt.
        if (!deleteTmpDataFile()) {
            return false;
        }

        // All deletions are collected into one list and applied together by multiOrSequential
        // below.
        List<ZKUtil.ZKUtilOp> ops = new ArrayList<ZKUtil.ZKUtilOp>(10);
        // Each delete is queued only if the node exists when the list is built, see
        // addZKDeleteOps.
        addZKDeleteOps(ops, watcher.getOutput());
        // Every sub-task child node is removed as well, whatever its state.
        List<String> tasks = BackupZooKeeper.listTaskChildren(watcher);
        String taskPath = null;
        if (null != tasks) {
            for (String task : tasks) {
                taskPath = BackupUtil.joinPath(watcher.getTask(), task);
                addZKDeleteOps(ops, taskPath);
            }
        }
        addZKDeleteOps(ops, watcher.getTaskState());
        addZKDeleteOps(ops, watcher.getTaskType());
        addZKDeleteOps(ops, watcher.getMrWorkDir());

        // The last-backup node is overwritten with an unsuccessful result that has empty name and
        // path, so a rolled-back task never appears as the latest backup.
        BackupResult bkResult = new BackupResult(false, "", "");
        ops.add(ZKUtil.ZKUtilOp.setData(watcher.getLastBackup(), bkResult.getBKResultNodeBytesValue()));

        if (ops.size() > 0) {
            BackupZooKeeper.multiOrSequential(watcher, ops);
        }

        // The lock node is removed only after the batch, so the lock stays held until the task
        // nodes are gone.
        if (deleteLock) {
            BackupZooKeeper.deleteLockNode(watcher);
        }
        LOG.info("Successfully deleted temporary data.");
        return true;
    }

    /**
     * Initialize MapReduce tasks.
     * @param taskInfo the information of the backup or restore task
     * @return the MapReduce tasks list for the job
     * @throws IOException
     */
    public List<Task> initAllMapReduceTasks(TaskInfo taskInfo) throws IOException {
        LOG.debug("Starting to initialize all sub mapreduce tasks.");
        List<Task> tasks = new ArrayList<Task>(10);
        List<String> tables = taskInfo.getTableNames();
        // One sub-task is made per table name in the TaskInfo, in list order.
        for (String table : tables) {
            Task mrTask = null;
            if (taskInfo.getType() == TaskType.BACKUP) {
                // Backup output for a table is its data store path under the task output
                // directory.
                String tableOutputPath = BackupUtil.joinPath(taskInfo.getOutput(), BackupUtil.joinTableDataStorePath(table));
                // The map value is unboxed to a long, so the creation time map must have an entry
                // for each table.
                long tableCreatedTime = taskInfo.getTableAndCreatedTime().get(table);
                mrTask = initSingleBackupTask(table, tableCreatedTime, taskInfo.getMode(), tableOutputPath, taskInfo.getTsPair());
            } else {
                String labelPath = BackupUtil.joinPath(taskInfo.getInput(), taskInfo.getLabel());

                // Restore input is the table's data store path inside the label directory.
                String inputPath = BackupUtil.joinPath(labelPath, BackupUtil.joinTableDataStorePath(table));
                String startTime = Record.getStartTimeFromRecord(taskInfo.getLabel());
                // The restore output directory is named from the table path plus the label's start
                // time, so each label's restore of a table writes to its own directory.
                String tableOutputPath = BackupUtil.joinPath(taskInfo.getOutput(), BackupUtil.getNamespaceTablePath(table) + startTime);
                String tableName = table;
                if (tableName.startsWith("default")) {
                    // To create default namespace table, do not output like: /tmp/xx_dir/.BACKUP_DATA/default:tablename20171102190021.log.
                    tableName = TableName.valueOf(tableName).getQualifierAsString();
                }

                // The creation time is again unboxed, so the map must hold the name in the same
                // form as the reduced table name.
                mrTask = initSingleRestoreTask(tableName, taskInfo.getMode(), taskInfo.getLabel(), tableOutputPath, inputPath, taskInfo.getTableAndCreatedTime().get(tableName));
            }
            tasks.add(mrTask);
        }
        LOG.debug("Successfully initialized all sub mapreduce tasks.");
        return tasks;
    }

    private Task initSingleBackupTask(String tableName, long tableCreatedTime, TaskMode mode
            , String output, TimeStampPair tsPair) {
        // Zero map and reduce progress with a null state marks the task as not yet submitted.
        MRTask mpTask = new MRTask(0f, 0f, null);
        return new BackupTask(tableName, tableCreatedTime, mode, TaskType.BACKUP, output, tsPair, mpTask);
    }

    private Task initSingleRestoreTask(String tableName, TaskMode mode, String label, String output
            , String input, long tableCreationTime) {
        // Same initial progress and null state as a backup task, which submitSingleTaskToMapReduce
        // needs in order to submit the job.
        MRTask mrTask = new MRTask(0f, 0f, null);
        return new RestoreTask(tableName, mode, TaskType.RESTORE, label, output, input, mrTask, tableCreationTime);
    }

    /**
     * Submit mapreduce tasks.
     * @return true if the operation is done successfully, false otherwise.
     * @throws IOException
     * @throws KeeperException
     */
    private boolean submitTasksToMapReduce(List<Task> tasks) throws IOException, KeeperException {
        LOG.debug("Starting to submit all sub MapReduce tasks.");
        for (Task task : tasks) {
            // The stop flag is checked before each submission; once set, remaining tasks are not
            // submitted and the flag is cleared, so one request stops one run.
            if (requestStop || !submitSingleTaskToMapReduce(task)) {
                requestStop = false;
                return false;
            }
        }
        LOG.debug("Successfully submitted all sub MapReduce tasks.");
        return true;
    }

    private boolean submitSingleTaskToMapReduce(Task task) throws IOException, KeeperException {
        LOG.debug("Submit mapreduce task " + task.getMRTaskName() + '.');
        // Only tasks with no state are submitted; tasks that already have a state are skipped and
        // count as success.
        if (null == task.getMRTask().getState()) {
            Job job = null;
            // An existing output path is taken as a sign that the job was already submitted, so
            // the task is marked PREP without submitting it again.
            if (hdfsUtil.existPath(task.getOutput(), false)) {
                LOG.debug("The task output path has existed, it has been submitted?");
                // State.PREP means that the job is prepared, it's the first state of the update task state
                task.getMRTask().setStatus(JobStatus.State.PREP);
                BackupZooKeeper.updateTaskChildrenNode(watcher, task);
                return true;
            }

            if (task.getTaskType() == TaskType.BACKUP) {
                TimeStampPair pair = task.getTimeStampPair();
                // A backup sub-task needs its timestamp pair for the scan range; without it the
                // submission fails without any state change.
                if (null == pair) {
                    LOG.error("Failed to get timestamp for submitting sub task " + BackupUtil.replaceBlank(task.getMRTaskName())
                            + " cause .");
                    return false;
                }

                // The job scans the table between the pair's start timestamp and the scan end
                // timestamp.
                long startTimeForScan = pair.getStartTimsStamp();
                long endTimeForScan = pair.getEndTimeStampPair().getEndTimeStampForScan();
                job = mrUtil.submitBackupJob(task.getMRTaskName(), task.getTableName(), task.getOutput(),
                        startTimeForScan, endTimeForScan);
            } else {
                job = mrUtil.submitRestoreJob(task.getMRTaskName(), task.getTableName(), task.getInput(), task.getOutput());
            }

            if (null == job) {
                LOG.error("Failed to submit sub task " + BackupUtil.replaceBlank(task.getMRTaskName()) + " .");
                // The failed state is written to the task's ZooKeeper node so polling and rollback
                // see it.
                task.getMRTask().setStatus(JobStatus.State.FAILED);
                BackupZooKeeper.updateTaskChildrenNode(watcher, task);
                return false;
            } else {
                if (task.getTaskType() == TaskType.RESTORE
                        && !BackupZooKeeper.checkNodeExist(watcher, watcher.getMrWorkDir())) {
                    BackupZooKeeper.createAndSetData(watcher,watcher.getMrWorkDir(),
                            Path.getPathWithoutSchemeAndAuthority(job.getWorkingDirectory()).toString());
                }

                if (null == job.getJobID()) {
                    LOG.error("Failed to submit sub task " + task.getMRTaskName() + " .");
                    task.getMRTask().setStatus(JobStatus.State.FAILED);
                    BackupZooKeeper.updateTaskChildrenNode(watcher, task);
                    return false;
                } else {
                    // The job ID is stored on the task so later status queries and kills can use
                    // it instead of the task name.
                    task.setId(job.getJobID().toString());
                    // State.PREP means that the job is prepared, it's the first state of the update task state
                    task.getMRTask().setStatus(JobStatus.State.PREP);
                    BackupZooKeeper.updateTaskChildrenNode(watcher, task);
                }
            }
        }
        return true;
    }

    public boolean dealTaskSubmitState(List<Task> tasks) throws IOException, InterruptedException, KeeperException {
        return submitTasksToMapReduce(tasks);
    }

    public boolean checkAndKillTasksIfExistFailedOrKilled(List<Task> taskList, boolean onlyCheck) throws IOException, KeeperException, InterruptedException {
        boolean allTasksFinish = true;
        boolean existFailedOrKilledTask = false;
        for (Task task : taskList) {
            String jobID = task.getId();

            JobStatus job = null;
            // Only unfinished tasks are queried and written back; finished tasks keep their stored
            // state.
            if (!task.getMRTask().isFinished()) {
                try {
                    // When the stored ID equals the literal HBASE_DEFAULT_JOB_ID, the job is
                    // looked up by its MapReduce task name instead of by ID.
                    if (jobID.equals("HBASE_DEFAULT_JOB_ID")) {
                        job = mrUtil.queryJobStatusByName(task.getMRTaskName());
                    } else {
                        job = mrUtil.queryJobStatusByID(jobID);
                    }

                    if (null == job) {
                        // try again, if still null, set to failed
                        job = mrUtil.queryJobStatusByName(task.getMRTaskName());
                        if (null == job) {
                            task.getMRTask().setStatus(JobStatus.State.FAILED);
                        } else {
                            task.getMRTask().setStatus(job.getState());
                        }
                    } else {
                        task.getMRTask().updateMRTask(job);
                        if (jobID.equals("HBASE_DEFAULT_JOB_ID")) {
                            // Once a job found by name is known, its real ID replaces the
                            // HBASE_DEFAULT_JOB_ID value so later polls query by ID.
                            task.setId(job.getJobID().toString());
                        }
                    }
                } catch (IllegalArgumentException iae) {
                    LOG.error("The MapReduce job ID " + BackupUtil.replaceBlank(jobID) + " format is incorrect.");
                    // An ID that cannot be parsed makes the task FAILED rather than stopping the
                    // poll of the other tasks.
                    task.getMRTask().setStatus(JobStatus.State.FAILED);
                }
                BackupZooKeeper.updateTaskChildrenNode(watcher, task);
            }
            if (!task.getMRTask().isFinished()) {
                allTasksFinish = false;
            }
            if (task.getMRTask().isFailedOrKilled()) {
                existFailedOrKilledTask = true;
            }
        }

        // Jobs are killed only when one task failed or was killed, some other task is still
        // running, and the caller did not ask for a check only.
        if (existFailedOrKilledTask && !allTasksFinish && !onlyCheck) {
            // kill all tasks
            killJobTask(taskList);
        }

        // Returns whether every task has finished, regardless of whether any failed.
        return allTasksFinish;
    }

    /**
     * Kill the jobs of all given sub tasks.
     * @param tasks the sub tasks to kill
     * @throws IOException
     * @throws InterruptedException
     */
    public void killJobTask(List<Task> tasks) throws IOException, InterruptedException {
        for (Task task : tasks) {
            killJobTask(task);
        }
    }

    private boolean killJobTask(Task task) throws IOException, InterruptedException {
        String id = task.getId();
        // A task with an empty ID cannot be addressed, so killing it is an error rather than a
        // no-op.
        if (StringUtils.isEmpty(id)) {
            throw new IOException("Job Id is null.");
        }

        JobStatus jobState = null;
        if (!id.equals("HBASE_DEFAULT_JOB_ID")) {
            // For a known ID the job is killed only while the task is unfinished; a finished task
            // counts as success.
            if (!task.getMRTask().isFinished()) {
                return mrUtil.killJob(task.getId());
            }
            return true;
        } else {
            jobState = mrUtil.queryJobStatusByName(task.getMRTaskName());
            // For the HBASE_DEFAULT_JOB_ID value the job is looked up by name, and a job that
            // cannot be found counts as success.
            return null != jobState ? mrUtil.killJob(jobState.getJobID()) : true;
        }
    }

    public boolean dealTaskMRRunningState(List<Task> tasks) throws IOException, KeeperException, InterruptedException {
        return checkAndKillTasksIfExistFailedOrKilled(tasks, false);
    }

    /**
     * Update task state to done. For backup, save the backup path and backup completed timestamp i.e. backup ID to zk
     * for restore
     * @param tasks the sub tasks of the task
     * @return true if all sub tasks succeeded, false otherwise
     * @throws IOException
     * @throws KeeperException
     */
    public boolean dealTaskDoneState(List<Task> tasks) throws IOException, KeeperException {
        if (CollectionUtils.isEmpty(tasks)) {
            return false;
        }

        // The task type is taken from the first sub-task and applies to the whole list.
        TaskType taskType = tasks.get(0).getTaskType();

        List<ZKUtil.ZKUtilOp> ops = new ArrayList<ZKUtil.ZKUtilOp>(10);
        // Only FAILED or KILLED counts as failure here, so a task in any other state passes this
        // check.
        if (isAllTasksSucceeded(tasks)) {
            if (taskType == TaskType.BACKUP) {
                LOG.info("All backup sub tasks succeeded. now start to record the task.");
                recordTaskInZK(tasks, ops);
                LOG.info("Successfully record the backup task.");
            } else {
                recordTableCreatedTimeInZK(tasks, ops);
                LOG.info("All restore sub tasks succeeded.");
            }

            // The collected ZooKeeper operations are applied in one batch, so the record and
            // cleanup nodes change together.
            if (ops.size() > 0) {
                BackupZooKeeper.multiOrSequential(watcher, ops);
            }
            return true;
        }

        // Nothing is recorded on failure; the temporary data is left for a rollback.
        LOG.error("Part " + taskType + " sub tasks failed. The system starts deleting temporary data.");
        return false;
    }

    public void dealTaskLoadHFileState(List<Task> tasks) throws IOException, KeeperException, InterruptedException {
        Map<String, String> pathAndtableNames = new HashMap<String, String>(16);
        for (Task mrTask : tasks) {
            // Each output directory maps to its table; if two tasks share an output path the later
            // task's table wins.
            pathAndtableNames.put(mrTask.getOutput(), mrTask.getTableName());
        }

        hbaseUtil.loadAllTableHFiles(pathAndtableNames);

        // After loading, the task's temporary data and ZooKeeper nodes are cleared and the lock is
        // released.
        rollbackTaskStatus(true);
    }

    private boolean isAllTasksSucceeded(List<Task> taskList) {
        boolean allTaskSucceeded = true;
        for (Task task : taskList) {
            // Every failed or killed task is logged before the result is returned, not just the
            // first.
            if (task.getMRTask().isFailedOrKilled()) {
                LOG.error(String.format(Locale.ROOT, "The sub task %s %s", task.getMRTaskName(), task.getMRTask().getState()));
                allTaskSucceeded = false;
            }
        }
        return allTaskSucceeded;
    }

    private void recordTaskInZK(List<Task> tasks, List<ZKUtil.ZKUtilOp> ops) throws KeeperException {
        Task task = tasks.get(0);
        TimeStampPair timeStampPair = task.getTimeStampPair();
        // Without a timestamp pair no record is built and the ops list is left unchanged.
        if (null == timeStampPair) {
            return;
        }

        Record record = new Record(task.getMode(), task.getTaskType(), task.getOutput(), task.getTimeStampPair());

        addZKDeleteOps(ops, watcher.getOutput());
        // A record, timestamp, creation times and last-backup result are written only for backups
        // that are not MULTI mode.
        if (record.getType() == TaskType.BACKUP && record.getMode() != TaskMode.MULTI) {
            // The timestamp node receives the backup's end time as an eight-byte long.
            ops.add(ZKUtil.ZKUtilOp.setData(watcher.getTimeStamp(), Bytes.toBytes(record.getEndTimeTS())));
            recordTableCreatedTimeInZK(tasks, ops);
            // The record node is named from the record and holds the backup output path;
            // createAndFailSilent means an existing node is kept without error.
            ops.add(ZKUtil.ZKUtilOp.createAndFailSilent(ZNodePaths.joinZNode(watcher.getRecord(), record.recordNodeName()),
                    Bytes.toBytes(record.getOutput())));
            BackupResult bkResult = new BackupResult(true, record.recordNodeName(), record.getOutput());
            ops.add(ZKUtil.ZKUtilOp.setData(watcher.getLastBackup(), bkResult.getBKResultNodeBytesValue()));
        }

        // Sub-task nodes are queued for deletion in two passes, first those not failed or killed
        // and then the failed or killed ones.
        for (Task mrTask : tasks) {
            if (!mrTask.getMRTask().isFailedOrKilled()) {
                String nodeName = ZNodePaths.joinZNode(watcher.getTask(), mrTask.getTaskNodeName());
                addZKDeleteOps(ops, nodeName);
            }
        }

        for (Task mrTask : tasks) {
            if (mrTask.getMRTask().isFailedOrKilled()) {
                String nodeName = ZNodePaths.joinZNode(watcher.getTask(), mrTask.getTaskNodeName());
                addZKDeleteOps(ops, nodeName);
            }
        }

        addZKDeleteOps(ops, watcher.getTaskType());
        addZKDeleteOps(ops, watcher.getTaskState());
    }

    private void recordTableCreatedTimeInZK(List<Task> tasks, List<ZKUtil.ZKUtilOp> ops) throws KeeperException {
        // All existing creation time nodes are queued for deletion, so only the tables in this
        // task remain afterwards.
        List<String> tablesInCreatedTimeNode = BackupZooKeeper.listTableCreatedTimeChildren(watcher);
        for (String tableName : tablesInCreatedTimeNode) {
            addZKDeleteOps(ops, ZNodePaths.joinZNode(watcher.getTableCreatedTime(), tableName));
        }

        for (Task mrTask : tasks) {
            // Each table gets a node holding its creation time as an eight-byte long; a table
            // appearing twice keeps its first value because the second create fails silently.
            ops.add(ZKUtil.ZKUtilOp.createAndFailSilent(ZNodePaths.joinZNode(watcher.getTableCreatedTime(), mrTask.getTableName()),
                    Bytes.toBytes(mrTask.getTableCreatedTime())));
        }
    }

    private void addZKDeleteOps(List<ZKUtil.ZKUtilOp> ops, String node) throws KeeperException {
        // The existence check happens when the list is built, so a delete is queued only for nodes
        // present at that time, and the fail-silent delete covers a node removed before the batch
        // runs.
        if (BackupZooKeeper.checkNodeExist(watcher, node)) {
            ops.add(ZKUtil.ZKUtilOp.deleteNodeFailSilent(node));
        } else {
            LOG.debug("The node " + BackupUtil.replaceBlank(node) + " does not exist.");
        }
    }

    /**
     * Read all backup records
     * @param isAsc whether to sort the records in ascending order
     * @return Backup records
     * @throws KeeperException
     */
    public List<String> getRecords(boolean isAsc) throws KeeperException {
        List<String> record = ZKUtil.listChildrenNoWatch(watcher, watcher.getRecord());
        if (null == record) {
            // A missing record node gives an empty list instead of null.
            return new ArrayList<String>(10);
        }

        // Integer.MAX_VALUE as the limit returns every record.
        return getRecords(record, Integer.MAX_VALUE, isAsc);
    }

    public List<String> getRecords(int limit, boolean isAsc) throws KeeperException {
        List<String> result = new ArrayList<String>(10);
        // The limit must be positive; zero or less is rejected before ZooKeeper is read.
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid value. The value must be greater than 0.");
        }

        List<String> records = ZKUtil.listChildrenNoWatch(watcher, watcher.getRecord());
        if (null == records) {
            return result;
        }
        return getRecords(records, limit, isAsc);
    }

    public List<BackupResult> getAllRecordsInfo() throws KeeperException, InterruptedException {
        List<BackupResult> bkResults = new ArrayList<BackupResult>(10);
        List<String> records = ZKUtil.listChildrenNoWatch(watcher, watcher.getRecord());
        if (null == records) {
            return bkResults;
        }
        for (String record : records) {
            // Records whose result cannot be read as a BackupResult are left out of the list.
            BackupResult br = BackupZooKeeper.getBackupResult(watcher, record);
            if (br != null) {
                bkResults.add(br);
            }
        }
        return bkResults;
    }

    public boolean isRecordExisted(List<BackupResult> backupRecords, String recordId) {
        for (BackupResult result : backupRecords) {
            // Matches the record ID exactly against each result's backup name; recordId must not
            // be null.
            if (recordId.equals(result.getBackupName())) {
                return true;
            }
        }
        return false;
    }

    private List<String> getRecords(List<String> records, int limit, boolean isAsc) {
        // Sorts the given list in place by end time, then sorts again in reverse when descending
        // order is requested.
        Collections.sort(records, new RecordComparator());
        if (!isAsc) {
            Collections.sort(records, Collections.reverseOrder(new RecordComparator()));
        }

        int size = records.size();
        // Returns the first min(limit, size) records as a view of the sorted list; with 5 records
        // and a limit of 3, the first three in the chosen order are returned.
        int totalCount = size > limit ? limit : size;
        return records.subList(0, totalCount);
    }

    private static class BackupPathFilter implements PathFilter {
        public boolean accept(Path path) {
            // Accepts only entries whose name starts with restore_partitions_, so other files in
            // the MR work dir are kept.
            return path.getName().startsWith("restore_partitions_");
        }
    }

    private static class RecordComparator implements Comparator<String>, Serializable {

        private static final long serialVersionUID = -3155002952978421251L;

        @Override
        public int compare(String first, String second) {
            // End times are compared as strings, so the order is chronological only if they have
            // the same fixed-width format.
            try {
                String endTS1 = Record.getEndTimeFromRecord(first);
                String endTS2 = Record.getEndTimeFromRecord(second);
                return endTS1.compareTo(endTS2);
            } catch (IOException e) {
                // If either name cannot be parsed, the full record names are compared instead.
                return first.compareTo(second);
            }
        }
    }

    public void requestStop() {
        // Takes effect at the next submission in submitTasksToMapReduce; jobs already submitted
        // keep running.
        this.requestStop = true;
    }
}
