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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKUtil.ZKUtilOp;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.zookeeper.KeeperException;

/**
 * The backup manager
 * <br/>
 */
public class BackupManager {
    
    // Logger
    private final Log LOG = LogFactory.getLog(getClass().getName());
    
    // Backup zk client
    private BackupZooKeeperWatcher watcher;
    
    // Hbase util
    private HBaseUtil hbaseUtil;
    
    // HDFS util
    private HDFSUtil hdfsUtil;
    
    // MapReduce util
    private MapReduceUtil mrUtil;
    
    // When the flag is set to true, the task need stop
    private boolean requestStop;
    
    /**
     * <p/> 
     * the constructor
     * @param watcher BackupZooKeeperWatcher
     * @param hbaseUtil  HBaseUtil
     * @param hdfsUtil   HDFSUtil
     * @param mrUtil     MapReduceUtil
     * <p/>
     */
    public BackupManager(BackupZooKeeperWatcher watcher, HBaseUtil hbaseUtil,
            HDFSUtil hdfsUtil, MapReduceUtil mrUtil) {
        
        this.watcher = watcher;
        this.hbaseUtil = hbaseUtil;
        this.hdfsUtil = hdfsUtil;
        this.mrUtil = mrUtil;
    }
    
    /**
     * <p/>
     * get all tasks from the task children node of zk
     * @return List<Task> 
     * @throws KeeperException  zookeeper exception when query data
     * @throws InterruptedException interrupted exception when query data
     * <p/>
     */
    public List<Task> getAllTasksFromZK() throws KeeperException,
            InterruptedException {
        
        List<byte[]> tasks = BackupZooKeeper.listTaskChildrenNodeValue(watcher,
                watcher.getTask());
        
        // A missing task list returns null here rather than an empty list.
        if (null == tasks) {
            return null;
        }
        
        List<Task> taskList = new ArrayList<Task>(10);
        Task task = null;
        for (byte[] byteTask : tasks) {
            task = TaskFactory.createTask(byteTask);
            taskList.add(task);
        }
        
        return taskList;
    }
    
    /**
     * get the task description
     * @param  tasks List<Task> 
     * @return String of task description
     * <p/>
     */
    public String getTasksDescFromZK(List<Task> tasks) {
        
        String lineSep = System.getProperty("line.separator");
        String msg = "";
        StringBuffer runningMSG = new StringBuffer();
        int total = tasks.size();
        int succeeded = 0;
        int failed = 0;
        int killed = 0;
        int running = 0;
        int prep = 0;
        int unsubmit = 0;
        DecimalFormat dcmFmt = new DecimalFormat("0.00");
        MRTask task = null;
        
        JobStatus.State state = null;
        for (Task mapreduceTask : tasks) {
            task = mapreduceTask.getMRTask();
            
            state = task.getState();
            
            // A null state marks a task that was never submitted.
            if (null == state) {
                unsubmit++;
                continue;
            }
            
            switch (state) {
            case SUCCEEDED:
                succeeded++;
                break;
            
            case FAILED:
                failed++;
                break;
            
            case KILLED:
                killed++;
                break;
            
            case RUNNING:
                running++;
                // Progress is a fraction scaled to percent; for example, 0.4567 becomes "45.67".
                runningMSG.append("  ").append("table ")
                        .append(mapreduceTask.getTableName()).append(", ")
                        .append("map ")
                        .append(dcmFmt.format(task.getMapProcess() * 100F))
                        .append("%, ").append("reduce ")
                        .append(dcmFmt.format(task.getReduceProcess() * 100F))
                        .append("% ").append(lineSep).append("  ");
                break;
            
            case PREP:
                prep++;
                break;
            default:
                break;
            }
        }
        
        msg = new StringBuilder().append(lineSep).append(" The total ")
                .append(total).append(" sub MapReduce tasks ").append(lineSep)
                .append("   ").append("Succeeded  : ").append(succeeded)
                .append(lineSep).append("   ").append("Failed     : ")
                .append(failed).append(lineSep).append("   ")
                .append("Killed     : ").append(killed).append(lineSep)
                .append("   ").append("Prepared   : ").append(prep)
                .append(lineSep).append("   ").append("Unsubmitted: ")
                .append(unsubmit).append(lineSep).append("   ")
                .append("Running    : ").append(running).append(lineSep)
                .append("  ").append(runningMSG).toString();
        
        return msg;
    }
    
    /**
     * <p/>
     * delete the temporary data in the hdfs: the task output and the
     * restore partition files in the MapReduce work dir
     * @return true if success                         
     * @throws KeeperException    zookeeper exception when get data
     * @throws IOException when delete data from the hdfs
     * @throws InterruptedException when get data from zookeeper
     * <p/>
     */
    public boolean deleteTmpDataFile() throws KeeperException, IOException,
            InterruptedException {
        
        String output = BackupZooKeeper.getTaskOutputData(watcher);
        
        // Delete all files like restore_partitions_* in the MapReduce work dir
        String mrWorkDir = BackupZooKeeper.getMRWorkDir(watcher);
        
        PathFilter pf = new PathFilter() {
            @Override
            public boolean accept(Path path) {
                return path.getName().startsWith("restore_partitions_");
            }
        };
        
        // The work-dir files are deleted first. If that fails, && stops early and the output is
        // left in place.
        return hdfsUtil.delete(mrWorkDir, pf) && hdfsUtil.delete(output);
        
    }
    
    /**
     * <p/> 
     * create all sub tasks and write task info data to HDFS
     * @param taskInfo    TaskInfo
     * @return true if deal success
     * @throws IOException when write data to hdfs
     * @throws KeeperException when write znodes to zookeeper
     * <p/>
     */
    public boolean dealTaskStartState(TaskInfo taskInfo) throws IOException,
            KeeperException {
        
        // The output is recorded in ZooKeeper before anything is written to it, for both backup
        // and restore.
        BackupZooKeeper.createAndSetData(watcher, watcher.getOutput(),
                taskInfo.getOutput());
        
        if (taskInfo.getType() == TaskType.BACKUP) {
            return dealTaskStartStateForBackup(taskInfo);
        } else {
            return dealTaskStartStateForRestore(taskInfo);
        }
    }
    
    /**
     * <p/> 
     * create all sub tasks and write task info data to HDFS for backup
     * @param taskInfo  TaskInfo
     * @return true if deal success
     * @throws KeeperException when create znodes to zookeeper
     * @throws IOException when write taskInfo to HDFS
     * <p/>
     */
    private boolean dealTaskStartStateForBackup(TaskInfo taskInfo)
            throws KeeperException, IOException {
        
        // Sub tasks and their znodes are created only after both the descriptors and the split
        // keys are saved. If either save fails, no task node exists.
        if (writeAllTableInfosAndSplitRowKeysToHDFS(taskInfo)) {
            // Generate sub tasks
            List<Task> tasks = initAllMapReduceTasks(taskInfo);
            BackupZooKeeper.createTaskChildrenNode(watcher, tasks);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * <p/> 
     * create all sub tasks for restore
     * @param taskInfo   TaskInfo
     * @return true if deal success
     * @throws KeeperException when create znodes to zookeeper
     * @throws IOException when read the labels from HDFS or access hbase
     * <p/> 
     */
    private boolean dealTaskStartStateForRestore(TaskInfo taskInfo)
            throws KeeperException, IOException {
        
        // Get all backup labels from input
        List<String> labels = getAllRestoreLabelsPath(taskInfo);
        
        // Check that all tables on each label are consistent
        checkLabels(taskInfo.getInput(), labels);
        
        // if the restore mode is not multi, it is also necessary to check 
        // whether exist some tables in restored tables not in the cluster
        // create the table if not exist
        Map<String, HTableInfo> needRestoreTables = needRestoreTablesForLabel(
                taskInfo.getInput(), taskInfo.getLabel());
        if (null == needRestoreTables) {
            throw new IOException("The split row keys or the tableinfo of the restore label "
                    + taskInfo.getLabel() + " cannot be empty.");
        }
        // In MULTI mode no table is created, so every restored table
        // must already exist for the descriptor check below.
        if(TaskMode.MULTI != taskInfo.getMode()){
        	// Tables are created before their created times are read from HDFS, so tables made
        	// here are included.
        	createTablesIfNotExist(needRestoreTables);
        }
        
        // get the tables' created time in HDFS when they restored 
        Map<String, Long> tablesCreatedTime = hdfsUtil.getTablesCreatedTime(
                new ArrayList<String>(needRestoreTables.keySet()));
        taskInfo.setTableAndCreatedTime(tablesCreatedTime);
        
        // check that the column families of all restored tables in the cluster
        // are equal to the backup ones. if not throw exception and tip
        checkHTableDescriptor(needRestoreTables);

        // Generate sub restore tasks for each restore label
        List<TaskInfo> taskInfos = initAllTaskInfosForRestore(taskInfo, labels,
                needRestoreTables.keySet());
        
        List<Task> mrTasks = null;
        for (TaskInfo task : taskInfos) {
            mrTasks = initAllMapReduceTasks(task);
            BackupZooKeeper.createTaskChildrenNode(watcher, mrTasks);
        }
        
        return true;
    }
    
    /**
     * <p/> 
     * get all labels needed for the restore
     * @param taskInfo    TaskInfo
     * @return List<String>
     * @throws IOException when list all children under input
     * <p/>
     */
    private List<String> getAllRestoreLabelsPath(TaskInfo taskInfo)
            throws IOException {
        
        List<String> paths = hdfsUtil.listSubDirOrFile(taskInfo.getInput(),
                true);
        
        if (CollectionUtils.isEmpty(paths)) {
            throw new IOException("The input sub paths cannot be empty.");
        }
        
        String srcLabel = taskInfo.getLabel();
        List<String> results = new ArrayList<String>(10);
        // The restore label must be one of the entries listed directly under the input path.
        if (!paths.contains(srcLabel)) {
            throw new IOException(
                    "The restore label does not exist in the input path.");
        }
        
        // Only INC mode follows the chain to older labels. Other modes restore the given label
        // alone.
        if (taskInfo.getMode() == TaskMode.INC) {
            return findAllRestoreLabels(paths, srcLabel);
        } else {
            results.add(srcLabel);
            return results;
        }
        
    }
    
    /**
     * <p/>
     * follow the chain of labels backwards from the restore label, each label's
     * start time matching the previous label's end time, until a full backup
     * label is reached
     * @param labels   List<String> 
     * @param restoreLabel   String
     * @return the restore label and all labels it depends on
     * @throws IOException when the chain does not end with a full backup label
     * <p/>
     */
    private List<String> findAllRestoreLabels(List<String> labels,
            String restoreLabel) throws IOException {
        
        // Walks backwards from the restore label. Each step picks the first label whose end time
        // equals the current label's start time. For example, with A (full, ending t1), B (t1 to
        // t2) and C (t2 to t3), restoring from C gives [C, B, A]. The walk stops when no label
        // ends where the current one starts.
        List<String> results = new ArrayList<String>(10);
        String targetLabel = restoreLabel;
        results.add(restoreLabel);
        
        boolean labelFound;
        do{
            labelFound = false;
            String labelStartTime = Record.getStartTimeFromRecord(targetLabel);
            for(String label : labels){
                String labelEndTime = Record.getEndTimeFromRecord(label);
                if(labelEndTime.equals(labelStartTime)){
                    results.add(label);
                    targetLabel = label;
                    labelFound = true;
                    break;
                }
            }
        }while(labelFound);
        
        // Only the last label reached is checked for its mode. A chain that breaks before a full
        // label fails the whole restore, and the message gives the start time where the chain
        // stopped.
        String firstLabelMode = Record.getModeFromRecord(targetLabel);
        if(TaskMode.FULL.toString().equals(firstLabelMode)){
            return results;
        }else{
            String finalStartTime = Record.getStartTimeFromRecord(targetLabel);
            throw new IOException("The restore labels are incomplete. The labels before "
                    + finalStartTime + " do not exist.");
        }
    }
    
    /**
     * <p/>
     * find the tables related to the restore label from hdfs, with their
     * descriptors and split row keys
     * @param input path which store restore label
     * @param label   restore label for restore
     * @return table name to HTableInfo, or null if nothing is found
     * @throws IOException when read the table infos from hdfs
     * <p/>
     */
    private Map<String, HTableInfo> needRestoreTablesForLabel(String input,
            String label) throws IOException {
        
        // Get all the tables's splitRowKeys related to the label from the hdfs
        String path = BackupUtil.joinPath(input, label);
        Map<String, List<String>> tableAndSplitRowKeys = hdfsUtil
                .getSplitRowKeys(path);
        // Returns null, not an empty map, when either the split keys or the descriptors are
        // missing.
        if(null == tableAndSplitRowKeys || tableAndSplitRowKeys.size() == 0){
            return null;
        }
        
        // Get all the tables's descriptor related to the label from the hdfs
        List<HTableDescriptor> htds = hdfsUtil.getTablesInfo(path);
        if(CollectionUtils.isEmpty(htds)){
            return null;
        }
        
        Map<String, HTableInfo> tablesInfo = new HashMap<String, HTableInfo>(
                16);
        String tableName = null;
        for (HTableDescriptor htd : htds) {
            tableName = htd.getNameAsString();
            // Keys are descriptor names. A table without saved split keys is stored with null
            // split keys.
            tablesInfo.put(tableName,
                    new HTableInfo(htd, tableAndSplitRowKeys.get(tableName)));
        }
        return tablesInfo;
    }
    
    /**
     * <p/>
     * check labels, each must contains all tables related to the table
     * @param input input path store all the labels
     * @param labels List<String>
     * @throws IOException when a label is inconsistent
     * <p/> 
     */
    private void checkLabels(String input, List<String> labels)
            throws IOException {
        
        for (String label : labels) {
            checkLabel(BackupUtil.joinPath(input, label));
        }
    }
    
    /**
     * <p/>
     * check restore label, each must contains all tables related to the table
     * @param label the restored label 
     * @throws IOException when the label is inconsistent
     * <p/>
     */
    private void checkLabel(String label) throws IOException {
        
        List<String> tables = BackupUtil.getTableNamesFromStorePath(label, hdfsUtil);
        List<HTableDescriptor> htds = hdfsUtil.getTablesInfo(label);
        
        if (CollectionUtils.isEmpty(htds)) {
            throw new IOException("Fatal error: The tableinfo file in the label "
                    + label + " cannot be empty.");
        }
        
        // Stored table directories and saved descriptors must match one to one: the counts must be
        // equal, and each descriptor name must be found either as it is or with a "default:"
        // prefix. For example, descriptor "t1" matches directory "default:t1".
        if (tables.size() != htds.size()) {
            throw new IOException("Fatal error: The backup data is unavailable "
                    + "because  the recorded backup tables are different from the eixt backup tables.");
        }
        
        String tableName = null;
        for (HTableDescriptor htd : htds) {
            tableName = htd.getNameAsString();
            if (!tables.contains(tableName) && !tables.contains("default:" + tableName)) {
                throw new IOException("Fatal error: The backup table "
                        + tableName + " files are lost.");
            }
        }
    }
    
    /**
     * <p/>  
     * create the restored tables that do not exist in the cluster,
     * skipping system tables and index tables
     * @param tables Map<String, HTableInfo>
     * @throws IOException when createTable in hbase
     * <p/>
     */
    private void createTablesIfNotExist(Map<String, HTableInfo> tables)
            throws IOException {
        
        List<String> systemTable = hbaseUtil.getSystemTbls();
        HTableInfo hti = null;
        HTableDescriptor htd = null;
        String tableName = null;
        for (Entry<String, HTableInfo> entry : tables.entrySet()) {
            hti = entry.getValue();
            htd = hti.getHTD();
            tableName = htd.getNameAsString();
            // System tables and names ending in "_idx" are never created here, even when absent.
            // Tables that are created get the backup's descriptor and split keys.
            if (!systemTable.contains(tableName)
                    && !tableName.endsWith("_idx")
                    && !hbaseUtil.tableExists(tableName)) {
                hbaseUtil.createTable(hti.getHTD(), hti.getSplitRowKeys());
            }
        }
        
    }
    
    /**
     * <p/> 
     * create the TaskInfo instance for each backup label which needs restore,
     * each with its own table list, limited to the tables that the next
     * newer label needs
     * @param srcTaskInfo   TaskInfo source taskInfo
     * @param labels    List<String> the labels needs restore
     * @param needCreateTables the set of tables needed create
     * @return a list of TaskInfo for every label.
     * @throws IOException when get the tables of a label from hdfs
     * <p/> 
     */
    private List<TaskInfo> initAllTaskInfosForRestore(TaskInfo srcTaskInfo,
            List<String> labels, Set<String> needCreateTables)
            throws IOException {
        
        // Labels are sorted in place by name and walked from the last name to the first, so the
        // returned list holds the last-sorted label first. Each label gets its own TaskInfo,
        // limited to the tables the label visited just before it also restores. For example, with
        // tables {t1, t2} to restore and a first-visited label holding "default:t1" and "t3", that
        // label gets ["default:t1"], and every later label is filtered against ["default:t1"]
        // only.
        List<TaskInfo> taskInfos = new ArrayList<TaskInfo>(10);
        
        // Sort labels in lexicographic order
        Collections.sort(labels);
        
        // The first candidate list is the whole set of tables to restore. A stored name matches
        // either as it is or by its qualifier, so "default:t1" in a label matches "t1" in the set.
        List<String> thisLabelMayNeedCreateTables = Arrays.asList(needCreateTables
                .toArray(new String[needCreateTables.size()]));
        List<String> thisLabelNeedCreateTables = new ArrayList<String>(10);
        // iterate labels in reverse order
        for (int index = labels.size() - 1; index >= 0; index--) {
            String lable = labels.get(index);
            
            String lablePath = BackupUtil.joinPath(srcTaskInfo.getInput(),
                    lable);
            
            List<String> tablesInLabelPath = 
                    BackupUtil.getTableNamesFromStorePath(lablePath, hdfsUtil);
            for (String labelTable : tablesInLabelPath) {
                    if (thisLabelMayNeedCreateTables.contains(labelTable)
                            || thisLabelMayNeedCreateTables.contains(TableName
                            .valueOf(labelTable).getQualifierAsString())) {
                        thisLabelNeedCreateTables.add(labelTable);
                    }
            }
            
            TaskInfo task = new TaskInfo(srcTaskInfo.getMode(),
                    srcTaskInfo.getType(), lable, srcTaskInfo.getInput(),
                    srcTaskInfo.getOutput(), thisLabelNeedCreateTables);
            // Every label's TaskInfo gets the created-time map of the source task.
            task.setTableAndCreatedTime(srcTaskInfo.getTableAndCreatedTime());
            taskInfos.add(task);
            
            // refresh the tables the next label may need
            thisLabelMayNeedCreateTables = thisLabelNeedCreateTables;
            // A new list is started for the next label, so the list just handed to this label's
            // TaskInfo is not appended to.
            thisLabelNeedCreateTables = new ArrayList<String>(10);
        }
        
        return taskInfos;
    }
    
    /**
     * <p/> 
     * check that the column families of all restored tables in the cluster
     * are equal to the backup ones. if not throw exception and tip
     * @param needRestoreTables Map<String, HTableInfo>
     * @throws TableNotFoundException if the table is not found in cluster
     * @throws IOException when get exist HTableDescriptor from hbase
     * <p/> 
     */
    private void checkHTableDescriptor(Map<String, HTableInfo> needRestoreTables)
            throws TableNotFoundException, IOException {
        
        for (Entry<String, HTableInfo> entry : needRestoreTables.entrySet()) {
            String tableName = entry.getKey();
            
            // A table missing from the cluster ends the check with the lookup's exception.
            HTableDescriptor existHTD = hbaseUtil.getTableDescriptor(Bytes
                    .toBytes(tableName));
            
            HTableDescriptor restoreHTD = entry.getValue().getHTD();
            
            Collection<String> existHCD = getHColumnNameAsString(existHTD
                    .getFamilies());
            Collection<String> restoreHCD = getHColumnNameAsString(restoreHTD
                    .getFamilies());
            
            String exceptionMSG = String
                    .format("The user table %s already exists, but the table structure is inconsistent.",
                            tableName);
            
            // Only family names are compared, not family settings. Equal counts plus containment
            // means the name sets are equal. For example, cluster {cf1, cf2} against backup {cf1}
            // fails on the count.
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
    
    /**
     * <p/> 
     * get the name of each HColumnDescriptor 
     * @param HCDescs the collection of HColumnDescriptor
     * @return Collection<String> the collection of the name of the HColumnDescriptor
     * <p/>
     */
    private Collection<String> getHColumnNameAsString(
            Collection<HColumnDescriptor> HCDescs) {
        
        Collection<String> columnNames = new ArrayList<String>(10);
        for (HColumnDescriptor hcd : HCDescs) {
            columnNames.add(hcd.getNameAsString());
        }
        return columnNames;
    }
    
    /**
     * <p/> 
     * write all HTableDescriptor and split row keys of every table
     * @param taskInfo    TaskInfo
     * @return true if success
     * @throws IOException when get HTableDescriptor from HBase
     * <p/>
     */
    private boolean writeAllTableInfosAndSplitRowKeysToHDFS(TaskInfo taskInfo)
            throws IOException {
        
        Map<String, List<String>> splitRowKeys = hbaseUtil
                .getTablesSplitRowKeys(taskInfo.getTableNames());
        
        HTableDescriptor[] tables = hbaseUtil.getTableDescriptors(taskInfo
                .getTableNames());
        // write table infos to HDFS to backup path
        return writeTableInfoToHDFS(tables, taskInfo.getOutput())
                && writeSplitRowKeysToHDFS(splitRowKeys, taskInfo.getOutput());
        
    }
    
    /**
     * <p/> 
     * write table infos to HDFS
     * @param table the HTableDescriptor of backup tables
     * @param backupTaskPath backup path for HTableDescriptor
     * @return true if success
     * @throws IOException when write table infos to HDFS
     * <p/>
     */
    private boolean writeTableInfoToHDFS(HTableDescriptor[] table,
            String backupTaskPath) throws IOException {
        
        return hdfsUtil.saveTablesInfo(Arrays.asList(table), backupTaskPath);
    }
    
    /**
     * <p/> 
     * write split row keys informations to HDFS
     * @param splitRowKeys the split row keys of backup tables
     * @param backupPath backup path for split row keys
     * @return true if success
     * @throws IOException when write split row keys informations to HDFS
     * <p/>
     */
    private boolean writeSplitRowKeysToHDFS(
            Map<String, List<String>> splitRowKeys, String backupPath)
            throws IOException {
    	
        return hdfsUtil.saveSplitRowKeys(splitRowKeys, backupPath);
    }
    
    /**
     * <p/> 
     * roll back the task status if error occur
     * @param deleteLock whether to delete the lock node as well
     * @return false if deleting the temporary data failed
     * @throws InterruptedException 
     * @throws IOException 
     * @throws KeeperException when more operations on zookeeper
     * <p/>
     */
    public boolean rollbackTaskStatus(boolean deleteLock)
            throws KeeperException, IOException, InterruptedException {
        
        LOG.info("Starting to delete temporary data.");
        // HDFS temporary data goes first. If that delete fails, the method returns before touching
        // ZooKeeper, so the task znodes stay for another attempt.
        if (!deleteTmpDataFile()) {
            return false;
        }
        
        // All znode changes are collected into one multi operation. Each delete is added only if
        // its node exists when the list is built.
        List<ZKUtilOp> ops = new ArrayList<ZKUtilOp>(10);
        // delete output if exist        
        addZKDeleteOps(ops, watcher.getOutput());
        
        // Delete all task node 
        List<String> tasks = BackupZooKeeper.listTaskChildren(watcher);
        
        if (null != tasks) {
            String taskPath = null;
            for (String task : tasks) {
                taskPath = BackupUtil.joinPath(watcher.getTask(), task);
                
                addZKDeleteOps(ops, taskPath);
            }
        }
        
        // Delete task state
        addZKDeleteOps(ops, watcher.getTaskState());
        
        // Delete type
        addZKDeleteOps(ops, watcher.getTaskType());
        
        // Delete MR work dir
        addZKDeleteOps(ops, watcher.getMrWorkDir());
        
        // set lastbackup to fail 
        BackupResult bkResult = new BackupResult(false, "", "");
        // Every rollback writes a failed result to the last backup node.
        ops.add(ZKUtilOp.setData(watcher.getLastBackup(), bkResult
                .getBKResultNodeBytesValue()));
        
        if (ops.size() > 0) {
            BackupZooKeeper.multiOrSequential(watcher, ops);
        }
        
        // the lock node is deleted last, outside the multi operation
        if (deleteLock) {
            // The lock is released only after every other task znode change has been applied.
            BackupZooKeeper.deleteLockNode(watcher);
        }
        
        LOG.info("Successfully deleted temporary data.");
        
        return true;
    }
    
    /**
     * <p/> 
     * create all sub tasks for backup or restore
     * @param taskInfo TaskInfo
     * @return List<Task>
     * @throws IOException when create all sub tasks
     * <p/>
     */
    public List<Task> initAllMapReduceTasks(TaskInfo taskInfo)
            throws IOException {
        
        LOG.debug("Starting to initialize all sub mapreduce tasks.");
        
        List<Task> tasks = new ArrayList<Task>(10);
        List<String> tables = taskInfo.getTableNames();
        Task mrTask = null;
        String tableOutputPath = null;
        String tableName = null;
        String inputPath = null;
        String startTime = null;
        String labelPath = null;
        for (String table : tables) {
            mrTask = null;
            
            if (taskInfo.getType() == TaskType.BACKUP) { 
                tableOutputPath = BackupUtil.joinPath(taskInfo.getOutput(),
                        BackupUtil.joinTableDataStorePath(table));
                
                // Every backup table needs an entry in the created-time map, because the value is
                // unboxed to long.
                long tableCreatedTime = taskInfo.getTableAndCreatedTime().get(table);
                
                mrTask = initSingleBackupTask(table, tableCreatedTime, taskInfo.getMode(),
                        tableOutputPath, taskInfo.getTsPair());
            } else {
                labelPath = BackupUtil.joinPath(taskInfo.getInput(),taskInfo.getLabel());
                
                // Restore sub task's input is the table data backup path
                inputPath = BackupUtil.joinPath(labelPath,BackupUtil.joinTableDataStorePath(table));
                
                startTime = Record.getStartTimeFromRecord(taskInfo.getLabel());
                
                // The label's start time is appended to the table output path. The same table
                // restored from several labels therefore writes to separate directories, and
                // dealTaskLoadHFileState gets one map entry per directory.
                tableOutputPath = BackupUtil.joinPath(taskInfo.getOutput(),
                        BackupUtil.getNamespaceTablePath(table) + startTime);
                
                tableName = table;
                
                // A "default" name is reduced to its qualifier, which is used as the job table
                // name and as the key into the created-time map. For example, "default:t1" becomes
                // "t1".
                if(tableName.startsWith("default")){
                	tableName = TableName.valueOf(tableName).getQualifierAsString();
                }
                
                mrTask = initSingleRestoreTask(tableName, taskInfo.getMode(),taskInfo.getLabel(), 
                	tableOutputPath,inputPath,taskInfo.getTableAndCreatedTime().get(tableName));
            }
            
            tasks.add(mrTask);
        }
        
        LOG.debug("Successfully initialized all sub mapreduce tasks.");
        
        return tasks;
    }
    
    /**
     * <p/> 
     * create a backup sub task for the @tableName
     * @param tableName    String
     * @param tableCreatedTime long the table's created time when backup
     * @param mode    TaskMode
     * @param output  String
     * @param tsPair  TimeStampPair
     * @return Task
     * <p/>
     */
    private Task initSingleBackupTask(String tableName, long tableCreatedTime, TaskMode mode,
            String output, TimeStampPair tsPair) {
        
        // Zero progress and a null state mark the task as not yet submitted, which
        // submitSingleTaskToMapReduce checks.
        MRTask mpTask = new MRTask(0f, 0f, null);
        
        return new BackupTask(tableName, tableCreatedTime, mode, TaskType.BACKUP, output,
                tsPair, mpTask);
    }
    
    /**
     * <p/> 
     * create a restore sub task for the @tableName
     * @param tableName String
     * @param mode TaskMode
     * @param lable String
     * @param output String
     * @param input String
     * @param tableCreationTime long
     * @return Task
     * <p/>
     */
    private Task initSingleRestoreTask(String tableName, TaskMode mode, String lable, String output,
            String input, long tableCreationTime) {
        
        MRTask mrTask = new MRTask(0f, 0f, null);
        
        return new RestoreTask(tableName, mode, TaskType.RESTORE, lable, output, input, mrTask, tableCreationTime);
    }
    
    /**
     * <p/> 
     * submit all tasks to mr
     * @param tasks List<Task>
     * @return if the tasks submmit success or not
     * @throws IOException when submitTasksToMapReduce failed
     * @throws KeeperException  when submitTasksToMapReduce failed
     * <p/>
     */
    private boolean submitTasksToMapReduce(List<Task> tasks)
            throws IOException, KeeperException {
        
        LOG.debug("Starting to submit all sub MapReduce tasks.");
        
        for (Task task : tasks) {
            // requestStop is read before each submission, so a stop takes effect between jobs. The
            // flag is cleared on any early return, so the next call starts unblocked. Jobs already
            // submitted keep running.
            if (requestStop || !submitSingleTaskToMapReduce(task)) {
                requestStop = false;
                return false;
            }
        }
        
        LOG.debug("Successfully submitted all sub MapReduce tasks.");
        
        return true;
    }
    
    /**
     * <p/> 
     * submit one task to mr
     * @param task the task to be submitted
     * @return true if the task be submitted success
     * @throws IOException   when access hadoop failed
     * @throws KeeperException  when access zk failed
     * <p/>
     */
    private boolean submitSingleTaskToMapReduce(Task task) throws IOException,
            KeeperException {
        
        LOG.debug("Submit mapreduce task " + task.getMRTaskName() + '.');
        
        // Only tasks whose MapReduce state is still null are submitted. A task already in any
        // state is skipped and counts as submitted, so a resumed submission passes over jobs it
        // already started.
        if (null == task.getMRTask().getState()) {
            // MapReduce job not submitted
            
            // Submit sub task
            Job job = null;
            // Returning true here keeps the submission loop going. The task keeps whatever ID it
            // had; if that is HBASE_DEFAULT_JOB_ID, later status checks and kills find the job by
            // its name.
            if (hdfsUtil.existPath(task.getOutput(), false)) {
                // The sub task may be already submitted but aborted unexpectedly,
                // so it is treated as submitted
                LOG.debug("The task output path has existed, it has been submitted?");
                
                task.getMRTask().setStatus(JobStatus.State.PREP);
                BackupZooKeeper.updateTaskChildrenNode(watcher, task);
                return true;
            }
            if (task.getTaskType() == TaskType.BACKUP) {
                long startTimeForScan = task.getTimeStampPair().getStartTimsStamp(); 
                long endTimeForScan = 
                        task.getTimeStampPair().getEndTimeStampPair().getEndTimeStampForScan();
                
                job = mrUtil.submitBackupJob(task.getMRTaskName(),
                        task.getTableName(), task.getOutput(), startTimeForScan, endTimeForScan);
                
            } else {//RESTORE
                job = mrUtil.submitRestoreJob(task.getMRTaskName(),
                        task.getTableName(), task.getInput(),task.getOutput());
                
            }
            
            if (null == job) {
                // Submit task failed
                LOG.error("Failed to submit sub task " + task.getMRTaskName()
                        + " .");
                task.getMRTask().setStatus(JobStatus.State.FAILED);
                BackupZooKeeper.updateTaskChildrenNode(watcher, task);
                return false;
            } else if (task.getTaskType() == TaskType.RESTORE) {
            	// Remember the work dir so its temporary files can be deleted later
                if (!BackupZooKeeper.checkNodeExist(watcher,
                        watcher.getMrWorkDir())) {
                    BackupZooKeeper.createAndSetData(watcher,
                            watcher.getMrWorkDir(), job.getWorkingDirectory()
                                    .toString());
                }
            }
            // A job without an ID is handled like a failed submission: the task znode is set to
            // FAILED and the loop stops.
            if (null == job.getJobID()) {
                // Submit task failed
                LOG.error("Failed to submit sub task " + task.getMRTaskName()
                        + " .");
                task.getMRTask().setStatus(JobStatus.State.FAILED);
                BackupZooKeeper.updateTaskChildrenNode(watcher, task);
                return false;
            } else {
                task.setId(job.getJobID().toString());
                // Update task node
                task.getMRTask().setStatus(JobStatus.State.PREP);
                BackupZooKeeper.updateTaskChildrenNode(watcher, task);
            }
        }
        
        return true;
    }
    
    /**
     * <p/> 
     * submit all tasks not submitted before, whether they be restore
     * tasks or backup tasks
     * @param tasks List<Task>
     * @return true if all tasks were submitted
     * @throws IOException  when access hadoop failed
     * @throws InterruptedException  when access hadoop failed
     * @throws KeeperException when access zk failed
     * <p/>
     */
    public boolean dealTaskSubmitState(List<Task> tasks) throws IOException,
            InterruptedException, KeeperException {
        
        return submitTasksToMapReduce(tasks);
    }
    
    /**
     * <p/> 
     * update the state of every unfinished task from MapReduce, and kill the
     * unfinished jobs if some task failed or was killed
     * @param taskList task list need check 
     * @param onlyCheck if true, only check and never kill
     * @return the tasks all finished or not.
     * @throws IOException  when access hadoop failed
     * @throws InterruptedException  when access hadoop failed
     * @throws KeeperException when access zk failed
     * <p/>
     */
    public boolean checkAndKillTasksIfExistFailedOrKilled(List<Task> taskList, 
    		boolean onlyCheck) throws IOException, KeeperException, InterruptedException {
        
        boolean allTasksFinish = true;
        boolean existFailedOrKilledTask = false;
        for (Task task : taskList) {
            String jobID = task.getId();
            if (!task.getMRTask().isFinished()) {
                try {
                    JobStatus job;
                    // HBASE_DEFAULT_JOB_ID marks a task without a known job ID, so the job is
                    // looked up by name instead. jobID must not be null here.
                    if (jobID.equals("HBASE_DEFAULT_JOB_ID")) {
                        job = mrUtil.queryJobStatusByName(task.getMRTaskName());
                    } else {
                        job = mrUtil.queryJobStatusByID(jobID);
                    }
                    
                    // When lookup by ID finds nothing, lookup by name is tried. A job found this
                    // way updates only the state, not the progress or the ID. A job found neither
                    // way marks the task FAILED.
                    if (null == job) {
                        job = mrUtil.queryJobStatusByName(task.getMRTaskName());
                        if (null == job) {
                            task.getMRTask().setStatus(JobStatus.State.FAILED);
                        } else {
                            task.getMRTask().setStatus(job.getState());
                        }
                    } else {
                        task.getMRTask().updateMRTask(job);    
                        // Once a name lookup finds the job, its real ID replaces the marker, so
                        // later checks and kills go by ID.
                        if (jobID.equals("HBASE_DEFAULT_JOB_ID")) {
                            task.setId(job.getJobID().toString());
                        }
                    }
                    
                } catch (IllegalArgumentException iae) {
                    // An ID that cannot be parsed fails only this task, not the whole check.
                    LOG.error("The MapReduce job ID " + jobID
                            + " format is incorrect.");
                    task.getMRTask().setStatus(JobStatus.State.FAILED);
                }
                
                // The znode is rewritten only for tasks that were unfinished when this check
                // began. Finished tasks are not queried again.
                BackupZooKeeper.updateTaskChildrenNode(watcher, task);
            }
            
            if (!task.getMRTask().isFinished()) {
                allTasksFinish = false;
            }
            
            if (task.getMRTask().isFailedOrKilled()) {
                existFailedOrKilledTask = true;
            }
        }
        
        // Jobs are killed only when at least one task failed or was killed while others are still
        // unfinished. The return value reports completion, not success, so true may still come
        // with failed tasks.
        if ( existFailedOrKilledTask && !allTasksFinish && !onlyCheck) {
            // Try to kill all running sub MapReduce tasks
            killJobTask(taskList);
        } 
        
        return allTasksFinish;
    }
    
    
    /**
     * <p/> 
     * kill all jobs submitted by the tasks.
     * @param tasks List<Task> specifies the task list to be killed 
     * @throws IOException
     * @throws InterruptedException
     * <p/>
     */
    public void killJobTask(List<Task> tasks) throws IOException, InterruptedException {
        for (Task task : tasks) {
        	// The per-task result is discarded, so one job that cannot be killed does not stop the
        	// others from being tried.
        	killJobTask(task);
        }
    }
    
    /**
     * <p/>
     * kill the job submitted by the task.
     * @param task the task to be killed 
     * @return true if kill the task success
     * @throws IOException
     * @throws InterruptedException
     * <p/> 
     */
    private boolean killJobTask(Task task) throws IOException, InterruptedException {
    	 String jobID = task.getId();
         // With a known ID, only an unfinished job is killed. With the marker ID, the job is
         // looked up by name first. Nothing to kill counts as success.
         if (!jobID.equals("HBASE_DEFAULT_JOB_ID")) {
            if (!task.getMRTask().isFinished()) {
                return mrUtil.killJob(jobID);
            } else {
                return true;
            }
         } else {
            //maybe the mr exist, should check
            JobStatus jobState = mrUtil
                    .queryJobStatusByName(task.getMRTaskName());
            if (null != jobState) {
                return mrUtil.killJob(jobState.getJobID());
            } else {
                return true;
            }
         }
    }
    /**
     * <p/> 
     * loop MapReduce task state
     * @param tasks tasks need dealed with
     * <p/>
     */
    public boolean dealTaskMRRunningState(List<Task> tasks) throws IOException,
            KeeperException, InterruptedException {
        
        return checkAndKillTasksIfExistFailedOrKilled(tasks, false);
    }
    
    /**
     * <p/> 
     * when task done, record the backup task or the restored tables' created
     * time in zookeeper if all sub tasks succeeded.
     * @param tasks the tasks need delaing with
     * @return return true if all sub tasks succeeded
     * @throws IOException when record tasks failed
     * @throws KeeperException  when record tasks failed
     * <p/>
     */
    public boolean dealTaskDoneState(List<Task> tasks) throws IOException,
            KeeperException {
        // The list must not be empty, since the first task's type stands for all of them.
        TaskType taskType = tasks.get(0).getTaskType();
        List<ZKUtilOp> ops = new ArrayList<ZKUtilOp>(10);
        // Add all actions in a single one multi operation
        
        if (isAllTasksSucceeded(tasks)) {
            
            if (taskType == TaskType.BACKUP) {
                // Record the backup task
                LOG.info("All backup sub tasks succeeded. now start to record the task.");
                
                recordTaskInZK(tasks, ops);
                LOG.info("Successfully record the backup task.");
            }
            else {
                // the restore task don't need to record date in zk except
            	// the restore table created time.
            	recordTableCreatedTimeInZK(tasks, ops);

                LOG.info("All restore sub tasks succeeded.");
            }
            
            if (ops.size() > 0) {
                // All recording changes go to ZooKeeper in one multi operation. On failure nothing
                // is changed here.
                BackupZooKeeper.multiOrSequential(watcher, ops);
            }
            return true;
        } else {
            LOG.error("Part " + taskType
                    + " sub tasks failed. The system starts deleting "
                    + "temporary data.");
            return false;
        } 
    }
    
    /**
     * <p/> 
     * load the HFiles of all tasks into their tables, then roll back the task status
     * @param tasks tasks need dealed with
     * <p/>
     */
    public void dealTaskLoadHFileState(List<Task> tasks) throws IOException,
            KeeperException, InterruptedException {
        
        Map<String, String> pathAndtableNames = new HashMap<String, String>(16);
        // Keyed by output path, so each label's output for a table stays a separate entry.
        for (Task mrTask : tasks) {
            pathAndtableNames.put(mrTask.getOutput(), mrTask.getTableName());
        }
        
        // HFiles are loaded before the rollback removes the temporary data, the task znodes and
        // the lock.
        hbaseUtil.loadAllTableHFiles(pathAndtableNames);
        
        //clean the tmp data and the task data in zookeeper
        rollbackTaskStatus(true);
    }
    
    /**
     * <p/> 
     * check whether all of tasks succeed or not.
     * @param taskList the task list need check.
     * @return  true if all of tasks succeed
     * <p/>
     */
    private boolean isAllTasksSucceeded(List<Task> taskList) {
        boolean allTaskSucceeded = true;
        
        for (Task task : taskList) {
            // A task counts against success only when failed or killed. An unfinished task still
            // passes, so callers pass finished tasks.
            if (task.getMRTask().isFailedOrKilled()) {
                LOG.error(String.format("The sub task %s %s",
                        task.getMRTaskName(), task.getMRTask().getState()));
                allTaskSucceeded = false;
            }
        }
        
        return allTaskSucceeded;
    }
    
    /**
     * <p/> 
     * record backup task to zookeeper.
     * @param tasks the task to be recorded.
     * @param ops the multi operations 
     * @throws KeeperException when access zookeeper failed
     * <p/>
     */
    private void recordTaskInZK(List<Task> tasks, List<ZKUtilOp> ops)
            throws KeeperException {
        
        Task task = tasks.get(0);
        // Record object
        Record record = new Record(task.getMode(), task.getTaskType(),
                task.getOutput(), task.getTimeStampPair());
        
        // Delete output node
        addZKDeleteOps(ops, watcher.getOutput());
        
        // The timestamp, created-time, record and last-backup nodes are written only for non-MULTI
        // backups. Task nodes, type and state are removed in every case.
        if (record.getType() == TaskType.BACKUP
        		&& record.getMode() != TaskMode.MULTI) {
            // Update time stamp node
            ops.add(ZKUtilOp.setData(watcher.getTimeStamp(),
                    Bytes.toBytes(record.getEndTimeTS())));
            
            // get all tables' created time then insert into zookeeper.
            recordTableCreatedTimeInZK(tasks, ops);
            
            // Create record
            ops.add(ZKUtilOp.createAndFailSilent(ZKUtil.joinZNode(
                    watcher.getRecord(), record.recordNodeName()),
                    Bytes.toBytes(record.getOutput())));
            
            // The record's node name and output go into the last backup node, replacing any failed
            // result written by a rollback.
            BackupResult bkResult = new BackupResult(true,
                    record.recordNodeName(), record.getOutput());
            
            // Update last backup
            ops.add(ZKUtilOp.setData(watcher.getLastBackup(),
                    bkResult.getBKResultNodeBytesValue()));
        }
        
        // Sub task nodes are deleted for every task, succeeded ones first and failed or killed
        // ones after. Type and state are deleted last.
        for (Task mrTask : tasks) {
            if (!mrTask.getMRTask().isFailedOrKilled()) {
                String nodeName = ZKUtil.joinZNode(watcher.getTask(),
                        mrTask.getTaskNodeName());
                
                addZKDeleteOps(ops, nodeName);
            }
        }
        
        for (Task mrTask : tasks) {
            if (mrTask.getMRTask().isFailedOrKilled()) {
                String nodeName = ZKUtil.joinZNode(watcher.getTask(),
                        mrTask.getTaskNodeName());
                
                addZKDeleteOps(ops, nodeName);
            }
        }
        
        addZKDeleteOps(ops, watcher.getTaskType());
        
        addZKDeleteOps(ops, watcher.getTaskState());
    }
    
    /**
     * <p/> 
     * record tables' created time to zookeeper.
     * @param tasks the task contains tables' created time info.
     * @param ops the multi operations 
     * @throws KeeperException when access zookeeper failed
     * <p/>
     */
    private void recordTableCreatedTimeInZK(List<Task> tasks, List<ZKUtilOp> ops)
        throws KeeperException{
        
    	List<String> tablesInCreatedTimeNode = BackupZooKeeper
                .listTableCreatedTimeChildren(watcher);
        // All old created-time children are deleted ahead of the new ones in the same list, so
        // tables not in this run lose their entries.
        for (String tableName : tablesInCreatedTimeNode) {
            addZKDeleteOps(ops,
                    ZKUtil.joinZNode(watcher.getTableCreatedTime(), tableName));
        }
    	
        //create table created time node in zk 
        for (Task mrTask : tasks) {
            ops.add(ZKUtilOp.createAndFailSilent(ZKUtil.joinZNode(
            		watcher.getTableCreatedTime(), mrTask.getTableName()),
                    Bytes.toBytes(mrTask.getTableCreatedTime())));
        }
    }
    
    /**
     * <p/> 
     * add delete operation to the mutil operations if the node exists
     * @param ops the operations need deal
     * @param node zk node to delete
     * @throws KeeperException  when access zookeeper failed
     * <p/>
     */
    private void addZKDeleteOps(List<ZKUtilOp> ops, String node)
            throws KeeperException {
        
        // Absent nodes are skipped, so the list never holds a delete for a node known to be
        // missing.
        if (BackupZooKeeper.checkNodeExist(watcher, node)) {
            ops.add(ZKUtilOp.deleteNodeFailSilent(node));
        } else {
            LOG.debug("The node " + node + " does not exist.");
        }
        
    }
    
    /**
     * <p/> 
     * get all the records
     * @param isAsc ascending if true, else descending
     * @return List<String> of zknodes
     * @throws KeeperException  cannot connection the zookeeper cluster
     * <p/>
     */
    public List<String> getRecords(boolean isAsc) throws KeeperException {
        List<String> record = ZKUtil.listChildrenNoWatch(watcher,
                watcher.getRecord());
        if (null == record) {
            // A missing record node gives an empty list, not null.
            return new ArrayList<String>(10);
        }
        // Integer.MAX_VALUE stands for no limit.
        return getRecords(record, Integer.MAX_VALUE, isAsc);
    }
    
    /**
     * <p/> 
     * get the records
     * @param limit the top numbers returned
     * @param isAsc ascending if true, else descending
     * @return List<String> of zknodes
     * @throws KeeperException  cannot connection the zookeeper cluster
     * <p/>
     */
    public List<String> getRecords(int limit, boolean isAsc)
            throws KeeperException {
        List<String> result = new ArrayList<String>(10);
        // limit is checked before ZooKeeper is read; zero or less throws.
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid value. "
                    + "The value must be greater than 0.");
        }
        List<String> records = ZKUtil.listChildrenNoWatch(watcher,
                watcher.getRecord());
        
        if (null == records) {
            return result;
        }
        
        return getRecords(records, limit, isAsc);
    }
    
    /**
     * <p/> 
     * get all the records info
     * @return List<BackupResult> of records info
     * @throws KeeperException, InterruptedException when getbackupResult 
     * faile for accessed zk.
     * <p/>
     */
    public List<BackupResult> getAllRecordsInfo() 
            throws KeeperException, InterruptedException{
        List<BackupResult> bkResults = new ArrayList<BackupResult>(10);
        
        List<String> records = ZKUtil.listChildrenNoWatch(watcher,
                watcher.getRecord());
        
        if (null == records) {
            return bkResults;
        }
        
        BackupResult br;
        for (String record : records) {
            br = BackupZooKeeper.getBackupResult(watcher, record);
            // Records whose result comes back null are left out.
            if(br != null){
                bkResults.add(br);
            }
        }
        
        return bkResults;
    }
    
    
    /**
     * Matches by backup name only; an empty list gives false.
     */
    public boolean isRecordExisted(List<BackupResult> backupRecords, String recordId) {
        for (BackupResult result : backupRecords) {
            if (recordId.equals(result.getBackupName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p/> 
     * sort the records by end time and return the first ones
     * @param records List<String> of zknodes  
     * @param limit   the top numbers returned
     * @param isAsc ascending if true, else descending
     * @return List<String> of zknodes
     * <p/>
     */
    private List<String> getRecords(List<String> records, int limit,
            final boolean isAsc) {
        if (isAsc) {
            
            // Records are sorted by the end time read from their names, compared as strings. A
            // pair whose end times cannot be read is compared by full name instead. The list
            // passed in is sorted in place.
            Collections.sort(records, new Comparator<String>() {
                @Override
                public int compare(String str1, String str2) {
                    try {
                        String endTS1 = Record.getEndTimeFromRecord(str1);
                        String endTS2 = Record.getEndTimeFromRecord(str2);
                        return endTS1.compareTo(endTS2);
                    } catch (IOException e) {
                        return str1.compareTo(str2);
                    }
                }
            });
        } else {
            Collections.sort(records, new Comparator<String>() {
                @Override
                public int compare(String str1, String str2) {
                    try {
                        String endTS1 = Record.getEndTimeFromRecord(str1);
                        String endTS2 = Record.getEndTimeFromRecord(str2);
                        return endTS2.compareTo(endTS1);
                    } catch (IOException e) {
                        return str2.compareTo(str1);
                    }
                }
            });
        }
        
        int size = records.size();
        int totalCount = size > limit ? limit : size;
        // Returns a view of the sorted list. For example, 5 records with limit 3 give the first 3;
        // a limit above the size gives all of them.
        return records.subList(0, totalCount);
    }
    
    /**
     * <p/> 
     * request the running submission to stop
     * <p/>
     */
    public void requestStop() {
        // The flag is read only in submitTasksToMapReduce, so a stop request affects submission
        // only.
        requestStop = true;
    }
}
