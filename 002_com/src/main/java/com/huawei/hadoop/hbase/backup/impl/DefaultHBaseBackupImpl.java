/*
 * Runs HBase backup and restore for one cluster. A full backup exports the ACL table to a
 * SequenceFile and takes per-table snapshots in a thread pool; distcp jobs then copy snapshot
 * files or incremental data to the target. Every submitted job is recorded as a "table@jobId@TYPE"
 * line in the .tasks file under /user/hbase/backup/<backupName>. getProgress reads that file,
 * polls each YARN job and, once all are done, starts the next step: the incremental copy for
 * backups, or snapshot restore, import and bulk load for restores. HBase Admin and Table handles
 * mostly come from Connections cached per ZooKeeper settings, keyed by ConfigurationInfo.
 */
package com.huawei.hadoop.hbase.backup.impl;

import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPath;
import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPathType;
import com.huawei.bigdata.om.controller.api.common.backup.model.OperateResult;
import com.huawei.hadoop.hbase.backup.BackupUtil;
import com.huawei.hadoop.hbase.backup.DistcpTaskInfo;
import com.huawei.hadoop.hbase.backup.client.inc.IncBackupAdmin;
import com.huawei.hadoop.hbase.backup.exception.MultiBakupException;
import com.huawei.hadoop.hbase.backup.util.BackupUtils;
import com.huawei.hadoop.hbase.tools.TaskType;
import com.huawei.hadoop.hbase.tools.backup.AbstractHBaseBackup;
import com.huawei.hadoop.hbase.tools.backup.HBaseBackupConstants;
import com.huawei.hadoop.hbase.tools.backup.HBaseBackupResult;
import com.huawei.hadoop.hbase.tools.backup.TaskInfo;
import com.huawei.hadoop.om.hadoop.redundancy.HadoopRedundancyUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hbase.ClusterMetrics;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.SnapshotDescription;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.CellSerialization;
import org.apache.hadoop.hbase.mapreduce.MutationSerialization;
import org.apache.hadoop.hbase.mapreduce.ResultSerialization;
import org.apache.hadoop.hbase.protobuf.generated.SnapshotProtos;
import org.apache.hadoop.hbase.security.access.AccessControlClient;
import org.apache.hadoop.hbase.security.access.PermissionStorage;
import org.apache.hadoop.hbase.snapshot.HBaseSnapshotException;
import org.apache.hadoop.hbase.snapshot.SnapshotDescriptionUtils;
import org.apache.hadoop.hbase.tool.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hbase.thirdparty.com.google.common.collect.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHBaseBackupImpl extends AbstractHBaseBackup {

  /**
   * Suffix of entries to leave out when listing a completed snapshot directory, in both
   * generateListingFile and distcp4Incremental.
   */
  public static final String SNAPSHOT_IN_PROGRESS = ".inprogress";

  private static final Logger LOG = LoggerFactory.getLogger(DefaultHBaseBackupImpl.class);

  /**
   * Multiplier that ConfigurationInfo.hashCode uses to fold the values of its properties into one
   * hash.
   */
  private static final int PRIME = 31;

  /**
   * Rejects any name starting with "_" or ".", so entries such as "_SUCCESS" or ".tasks" do not
   * count as data. This decides whether a table has incremental files to copy or import.
   */
  private static final PathFilter HIDDEN_FILE_FILTER = new PathFilter() {

    @Override
    public boolean accept(Path path) {
      String name = path.getName();
      return !name.startsWith("_") && !name.startsWith(".");
    }
  };

  /**
   * Configuration key for the size of the fixed thread pools used to take and restore snapshots;
   * both pools default to 20 threads.
   */
  private static final String SNAPSHOT_MAX_THREAD_NUM = "hbase.snapshot.maxthread.num";
  /**
   * Holds the destination path written by preIncBackup. While it exists under a backup's working
   * directory, handleBackupProgress treats the incremental copy as still to be started, and it
   * deletes the file once that copy is submitted.
   */
  private static final String DEST_FILE_NAME = ".dest";
  /**
   * Directory name inserted into the ACL source path when the backup path type is DISTCP, giving
   * <src>/.snapshot/<backupName>/<subPath>.
   */
  private static final String HDFS_SNAPSHOT_FOLDER = ".snapshot";
  /**
   * Root working directory on the local HDFS. Each backup gets <OUTPUT_PATH>/<backupName> holding
   * .tasks, .dest and the listing files. It is also the default for the restore temporary
   * directory setting.
   */
  private static final String OUTPUT_PATH = "/user/hbase/backup";
  /**
   * Extra divisor used while jobs are still running and no next-step result exists, so the
   * reported percentage is half the average. For example, two tasks at 100% each give 200 / (2 *
   * 2) = 50%.
   */
  private static final int HALF_PROGRESS = 2;
  /**
   * Number of attempts for opening the ACL scanner and for taking each snapshot; only the last
   * failure is final.
   */
  private static final int RETRY = 3;

  /**
   * Matches against the qualifier only, not the namespace, and matches() needs the whole qualifier
   * to match. So pattern "t.*" accepts "ns:t1" (qualifier "t1"), while "ns.*" rejects it.
   */
  private static boolean filterTablesByRegex(TableName table, Pattern pattern) {
    // Match all table if pattern is not specified.
    if (null == pattern) {
      return true;
    }
    return pattern.matcher(table.getQualifierAsString()).matches();
  }

  /**
   * Two Configuration objects with the same ZooKeeper quorum, client port and znode parent share
   * one Connection. Entries are never removed in this class, so each cached Connection stays open
   * for the life of the instance.
   */
  private Map<ConfigurationInfo, Connection> connectionMap = new ConcurrentHashMap<>();

  /**
   * Synchronized so the check-then-put is atomic: two threads asking for the same settings cannot
   * both create a Connection and drop one of them.
   */
  private synchronized void initConnection(Configuration conf) throws IOException {
    ConfigurationInfo configurationInfo = new ConfigurationInfo(conf);
    if (null == connectionMap.get(configurationInfo)) {
      Connection connection = ConnectionFactory.createConnection(conf);
      connectionMap.put(configurationInfo, connection);
    }
  }

  /**
   * Each call returns a new Admin on the shared Connection. Callers close it with
   * try-with-resources, which releases the Admin but leaves the cached Connection open for later
   * calls.
   */
  private Admin getAdmin(final Configuration conf) throws IOException {
    initConnection(conf);
    return connectionMap.get(new ConfigurationInfo(conf)).getAdmin();
  }

  /**
   * Same pattern as getAdmin: the Table is created on the cached Connection and closed by the
   * caller.
   */
  private Table getTable(final Configuration conf, final TableName tableName) throws IOException {
    initConnection(conf);
    return connectionMap.get(new ConfigurationInfo(conf)).getTable(tableName);
  }

  /**
   * Full backup. It resolves the table list (all cluster tables when none are given) and, if the
   * AccessController is running, exports ACL rows for those tables. It then submits one
   * takeSnapshot task for each existing table whose snapshot name is not taken yet. It waits for
   * all tasks and reports any failed table names, joined by ", ", as the result details.
   */
  @Override
  @SuppressWarnings("resource")
  public HBaseBackupResult createsnapshot(int clusterId, String backupName, List<String> tables,
      Configuration conf) throws IOException {
    HBaseBackupResult result = null;
    List<String> fixedTables = null;
    // If tables is null or empty, all tables will be backup.
    if (BackupUtils.isEmpty(tables)) {
      // An empty or null list means every table is backed up; the names come from the cluster
      // itself.
      fixedTables = BackupUtils.getAllTablesAsString(conf);
    } else {
      // Copies the caller's list so the iteration below works on a private list.
      fixedTables = Lists.newArrayList(tables.iterator());
    }

    // Checked after the table list is resolved; with no backup name or no configuration the method
    // returns a failed result instead of throwing.
    if (StringUtils.isEmpty(backupName) || null == conf) {
      result = new HBaseBackupResult(false,
          "BackupName or Configuration did not specify.", backupName);
    } else {
      try (Admin admin = getAdmin(conf)) {
        // check if need to backup table ACL
        if (AccessControlClient.isAccessControllerRunning(admin.getConnection())) {
          // An IOException while exporting the ACL table reaches the catch below and fails the
          // whole backup before any snapshot is taken.
          backupSingleTable(PermissionStorage.ACL_TABLE_NAME.getNameAsString(), backupName,
            fixedTables, conf);
        } else {
          LOG.warn("Skip backup ACL because it does not exist.");
        }
        Iterator<String> itx = fixedTables.iterator();
        // Existing snapshot names are read once. A table whose snapshot for this backup name
        // already exists is skipped, so rerunning the same backup only snapshots the tables still
        // missing.
        Map<String, SnapshotDescription> snapshotNames = BackupUtils.getSnapshotNames(admin);

        Map<String, Future<Boolean>> taskList = new HashMap<>();
        ExecutorService pool;
        // The pool threads share the single Admin opened above. That Admin stays open because
        // checkTasks blocks on every Future before the try-with-resources closes it.
        pool = Executors.newFixedThreadPool(conf.getInt(SNAPSHOT_MAX_THREAD_NUM, 20));
        StringBuilder failedTables;
        try {
          while (itx.hasNext()) {
            String tableName = itx.next();
            // Tables that no longer exist are skipped silently and do not appear among the failed
            // tables.
            if (!admin.tableExists(TableName.valueOf(tableName))) {
              continue;
            }
            String snapshotName = BackupUtils.getSnapshotName(backupName, tableName);
            int clusterIdFinal = clusterId;
            if (!snapshotNames.containsKey(snapshotName)) {
              // Keyed by table name, so checkTasks can report which tables failed.
              taskList.put(tableName, pool
                  .submit(() -> takeSnapshot(clusterIdFinal, admin, snapshotName, tableName, conf)));
            }
          }

          // Blocks until every snapshot task has finished; the returned builder is empty when all
          // succeeded.
          failedTables = checkTasks(backupName, taskList);
        } finally {
          // Shuts the pool down even when submitting a task throws, so its threads do not outlive
          // the call.
          pool.shutdown();
        }

        // On success the details field carries the backup name; on failure it lists the failed
        // tables, such as "t1, t3".
        if (failedTables.length() != 0) {
          result = new HBaseBackupResult(false, failedTables.toString(), backupName);
        } else {
          result = new HBaseBackupResult(true, backupName, backupName);
        }
      } catch (IOException e) {
        // Failures are returned as an unsuccessful result with the message, not rethrown.
        IOException ne = BackupUtils.fixExceptionToIOE(e);
        LOG.error("Full backup failed.", ne);
        result =
            new HBaseBackupResult(false, String.format(Locale.ROOT,
                "Full backup %s failed. Details=%s.", backupName, ne.getMessage()), backupName);
      }
    }
    return result;
  }

  /**
   * Waits on each Future in HashMap order. A task that returns false and a task that throws are
   * treated alike: the table name is appended, separated by ", ". For example, t1 false and t3
   * throwing give "t1, t3" in some order.
   */
  private StringBuilder checkTasks(String backupName, Map<String, Future<Boolean>> taskList) {
    StringBuilder failedTables = new StringBuilder();
    for (Map.Entry<String, Future<Boolean>> task : taskList.entrySet()) {
      try {
        if (!task.getValue().get()) {
          // A task was failed.
          if (failedTables.length() > 0) {
            failedTables.append(", ");
          }
          failedTables.append(task.getKey());
        }
      } catch (InterruptedException | ExecutionException e) {
        // Should not been happened
        if (failedTables.length() > 0) {
          failedTables.append(", ");
        }
        failedTables.append(task.getKey());
        LOG.error(String.format(Locale.ROOT, "Failed take snapshot for table %s. Backup name=%s",
          task.getKey(), backupName), BackupUtils.fixExceptionToIOE(e));
      }
    }
    return failedTables;
  }

  /**
   * Exports the rows of the named table (the ACL table here) to a SequenceFile at the per-table
   * backup path, keeping only rows keyed by one of the given tables. Opening the scanner is
   * retried; any IOException is logged and rethrown. The method returns true only when the file
   * was written.
   */
  private boolean backupSingleTable(String tableName, String backupName, List<String> tables,
      Configuration conf) throws IOException {
    ResultScanner scanner = null;
    boolean success = false;
    try (Table t = getTable(conf, TableName.valueOf(tableName))) {
      // Path of the backup data file on HDFS.
      Path backupPath = BackupUtils.getSingleTableBackupPath(backupName, tableName, conf);
      // The data file takes the fixTableName form of the table name and sits inside the table's
      // backup directory.
      Path dataFile = new Path(backupPath, BackupUtils.fixTableName(tableName));

      // Serialization data.
      Configuration cloneConf = new Configuration(conf);
      // if another org.apache.hadoop.io.serializer.Serialization is added, the code below should update.
      cloneConf.setStrings("io.serializations",
        new String[] { conf.get("io.serializations"), MutationSerialization.class.getName(),
            ResultSerialization.class.getName(), CellSerialization.class.getName() });
      // Reads the latest visible version of each cell, with no delete markers, using positional
      // reads.
      Scan scan =
          new Scan().setRaw(false).readVersions(1)
              .setReadType(Scan.ReadType.PREAD);

      // Timeout or failed will be retried 3 times.
      for (int retryCount = 1; retryCount <= RETRY; retryCount++) {
        try {
          // Tries up to RETRY times. A success breaks out of the loop. A failure before the last
          // attempt sleeps through retrySleep and tries again, and the third failure rethrows. An
          // interrupt during the sleep becomes an IOException.
          scanner = t.getScanner(scan);
        } catch (IOException e) {
          try {
            // Failed 3 times, get rid of this process.
            if (RETRY == retryCount) {
              LOG.error("Failed to create/close connection to backup ACL. Details=", e);
              throw e;
            } else {
              BackupUtils.retrySleep(retryCount, "Retry to get scanner of acl ");
            }
          } catch (InterruptedException ie) {
            LOG.error("Failed to create/close connection to backup ACL. Details=", ie);
            throw new IOException(ie);
          }
          continue;
        }
        break;
      }
      // Guard in case the loop ends without a scanner, so writeDataToFile is never given null.
      if (null == scanner) {
        LOG.error("Failed to get scanner to backup ACL after 3 retries.");
        throw new IOException("Failed to get scanner to backup ACL after 3 retries.");
      }
      // Write to Local HDFS.
      List<TableName> tableList = new ArrayList<>();
      // Converts the names to TableName so writeDataToFile can compare them with the TableName
      // built from each row key.
      tables.forEach(tableStr -> tableList.add(TableName.valueOf(tableStr)));
      // Uses the cloned configuration, whose io.serializations list includes the HBase Mutation,
      // Result and Cell serializations the writer needs for Result values.
      writeDataToFile(scanner, dataFile, cloneConf, tableList);
      success = true;
    } catch (IOException e) {
      LOG.error("Failed to create/close connection to backup ACL. Details=", e);
      throw e;
    } finally {
      // Runs after the try-with-resources has already closed the Table, and also on failure paths,
      // so the scanner is always released.
      if (null != scanner) {
        scanner.close();
      }
    }
    return success;
  }

  /**
   * Writes (row key, Result) pairs to a SequenceFile. In this table each row key is a table name:
   * a key that is not a legal fully qualified table name is skipped with an info log, and a legal
   * one is written only if it is in tableList. The writer is hflushed and then closed.
   */
  private void writeDataToFile(ResultScanner scanner, Path dataFile, Configuration cloneConf,
      List<TableName> tableList) throws IOException {
    try (SequenceFile.Writer writer = SequenceFile.createWriter(cloneConf,
      SequenceFile.Writer.file(dataFile), SequenceFile.Writer.keyClass(ImmutableBytesWritable.class),
      SequenceFile.Writer.valueClass(Result.class))) {
      for (Iterator<Result> itx = scanner.iterator(); itx.hasNext();) {
        Result rs = itx.next();
        byte[] row = rs.getRow();
        try {
          // isLegalFullyQualifiedTableName returns the bytes when valid and throws
          // IllegalArgumentException otherwise, which the catch below turns into a skipped row.
          if (tableList.contains(TableName
              .valueOf(TableName.isLegalFullyQualifiedTableName(row)))) {
            writer.append(new ImmutableBytesWritable(row), rs);
          }
        } catch (IllegalArgumentException e) {
          LOG.info("Skip invalid row.");
          continue;
        }
      }
      // Flushes buffered records to the datanodes before the try-with-resources closes the writer.
      writer.hflush();
    }
  }

  /**
   * Take an HBase snapshot and check the HDFS snapshot, if success, return true and false
   * otherwise.
   * @param admin HBase admin
   */
  private boolean takeSnapshot(int clusterId, Admin admin, String snapshotName, String tableName,
      Configuration conf) {
    // Only HBaseSnapshotException is retried, at most RETRY times with retrySleep between
    // attempts. Any other IOException or IllegalArgumentException, or an interrupt during the
    // sleep, returns false at once. A successful snapshot breaks out and goes on to the HDFS
    // check.
    for (int retryCount = 1; retryCount <= RETRY; retryCount++) {
      try {
        admin.snapshot(snapshotName, TableName.valueOf(tableName));
      } catch (HBaseSnapshotException e) {
        if (RETRY == retryCount) {
          LOG.error("Take snapshot {} failed for table {}.",
            new Object[] { snapshotName, tableName, BackupUtils.fixExceptionToIOE(e) });
          return false;
        } else {
          try {
            BackupUtils.retrySleep(retryCount, "Retry to take snapshot ");
          } catch (InterruptedException ie) {
            LOG.error("Take snapshot {} failed for table {}.",
              new Object[] { snapshotName, tableName, BackupUtils.fixExceptionToIOE(ie) });
            return false;
          }
        }
        continue;
      } catch (IllegalArgumentException | IOException e) {
        LOG.error("Take snapshot {} failed for table {}.",
          new Object[] { snapshotName, tableName, BackupUtils.fixExceptionToIOE(e) });
        return false;
      }
      break;
    }

    // check if HDFS snapshot exist, if it is not exist, roll back HBase snapshot immediately.
    try {
      // A false check deletes the new HBase snapshot, so a rerun of createsnapshot will not find
      // it in the existing-snapshot map and will take it again.
      if (BackupUtils.taskSnapshotInHDFS(clusterId, CommonFSUtils.getRootDir(conf).toString(),
        snapshotName, tableName, conf)) {
        return true;
      } else {
        admin.deleteSnapshot(snapshotName);
        return false;
      }
    } catch (IOException e) {
      LOG.error("Failed to take HDFS snapshot and rollback HBase snapshot failed.",
        BackupUtils.fixExceptionToIOE(e));
      // The check or rollback failed, the snapshot is still reported as taken.
      return true;
    }
  }

  /**
   * Restores one table from a snapshot; each call runs on a pool thread and uses the Admin shared
   * by internalRestoreSnapshot. A table that exists and is enabled is disabled first and
   * re-enabled afterwards. A table that was already disabled stays disabled. On failure, a table
   * this method disabled is re-enabled and the method returns false instead of throwing.
   */
  private boolean restoreSnapshot(String tableName, String snapshotName, Admin admin)
      throws InterruptedException {
    boolean isDisabled = false;
    debug("Start restore snapshot: " + snapshotName);
    TableName table = TableName.valueOf(tableName);
    try {
      // A table that does not exist yet is not disabled; restoreSnapshot creates it from the
      // snapshot.
      if (admin.tableExists(table) && admin.isTableEnabled(table)) {
        LOG.info("Disable table {} before restore snapshot.", BackupUtils.replaceBlank(tableName));
        admin.disableTable(table);
        isDisabled = true;
      }
      admin.restoreSnapshot(snapshotName);
      if (isDisabled) {
        LOG.info("Enable table {} after restore snapshot.", BackupUtils.replaceBlank(tableName));
        admin.enableTable(table);
      }
      return true;
    } catch (IllegalArgumentException | IOException e) {
      // Enable table again if disabled.
      if (isDisabled) {
        try {
          admin.enableTable(table);
        } catch (IOException ioe) {
          LOG.error("Failed to enable table after restore snapshot failed. Table name={}",
            table.getNameAsString(), BackupUtils.fixExceptionToIOE(ioe));
        }
      }
      LOG.error("Restore snapshot {} failed.", snapshotName, BackupUtils.fixExceptionToIOE(e));
      return false;
    }
  }

  /**
   * Incremental backup between the checkpoint named by lastBackup and the one named by backupName.
   * Missing names, tables or configuration throw. Otherwise IncBackupAdmin submits jobs only for
   * tables not yet recorded as BACKUP in .tasks, and the new jobs are recorded. Failures during
   * submission come back as an unsuccessful result rather than an exception.
   */
  public HBaseBackupResult incBackup(String lastBackup, String backupName, List<String> tables,
      Configuration conf) throws IOException {
    if (StringUtils.isEmpty(lastBackup) || StringUtils.isEmpty(backupName)) {
      throw new IOException("Must specify the last check point and current backup name.");
    }
    if (BackupUtils.isEmpty(tables)) {
      throw new IOException(
          "Failed to do the incremental backup : " + BackupUtils.replaceBlank(backupName)
              + ", last check point is : " + BackupUtils.replaceBlank(lastBackup) + " cause empty tables.");
    }
    if (null == conf) {
      throw new IOException(
          "Failed to do the incremental backup : " + BackupUtils.replaceBlank(backupName)
              + ", last check point is : " + BackupUtils.replaceBlank(lastBackup) + " cause the configuration is null.");
    }

    Path backupPath = new Path(OUTPUT_PATH, backupName);
    Map<String, Job> submitList = new HashMap<>();
    try (FileSystem fs = FileSystem.newInstance(conf)) {
      List<String> fixedTables = null;
      // constructTaskList creates .tasks if it is missing and removes tables already submitted for
      // BACKUP, so a repeated call only submits the remaining tables.
      fixedTables = constructTaskList(backupPath, fs, tables, TaskType.BACKUP);
      IncBackupAdmin admin = new IncBackupAdmin(conf);
      // Both checkpoints are turned into numbers with Long.valueOf, so getCheckPoint must yield
      // digits for both names.
      admin.backup(Long.valueOf(BackupUtils.getCheckPoint(lastBackup)),
        Long.valueOf(BackupUtils.getCheckPoint(backupName)), backupName, fixedTables, submitList);
      // Records each submitted job so that getProgress and stopTask can find it later.
      write2TaskFileByList(backupPath, fs, submitList, TaskType.BACKUP);
    } catch (MultiBakupException e) {
      // Each failure gathered by the aggregate exception is logged separately before the combined
      // message is returned.
      for (Throwable exception : e.getExceptions()) {
        LOG.error(exception.getMessage(), BackupUtils.fixExceptionToIOE(exception));
      }
      return new HBaseBackupResult(false, e.toString(), backupName);
    } catch (IOException e) {
      LOG.error(
        "Failed to do the incremental backup : {}, last check point is : {}",
        new Object[] { BackupUtils.replaceBlank(backupName),
            BackupUtils.replaceBlank(lastBackup), BackupUtils.fixExceptionToIOE(e) });
      return new HBaseBackupResult(false, e.getMessage(), backupName);
    } finally {
      // The Job objects are only needed until their IDs are written, so the map is emptied on
      // every exit path.
      submitList.clear();
    }
    return new HBaseBackupResult(true, backupName, backupName);
  }

  /**
   * Submits incremental import jobs for a restore. The working directory is <restore tmpdir>/<real
   * checkpoint>, and tables already recorded as RESTORE, as well as _ctmeta_, are left out. Jobs
   * go to IOException-throwing code paths: all failures are rethrown here. A failed result with no
   * exception means no job was submitted, which handleRestoreProgress reads as "nothing to
   * import".
   */
  public HBaseBackupResult incRestore(String backupName, List<String> tables, Configuration conf,
      String tmpBackpName) throws IOException {
    if (StringUtils.isEmpty(backupName)) {
      throw new IOException("Must specify the backup name to restore.");
    }
    if (BackupUtils.isEmpty(tables)) {
      throw new IOException(
          "Failed to do the incremental backup : " + BackupUtils.replaceBlank(backupName) + ", cause empty tables.");
    }
    if (null == conf) {
      throw new IOException(
          "Failed to do the incremental backup : " + BackupUtils.replaceBlank(backupName) + ", cause the configuration is null.");
    }

    // The restore temporary directory defaults to OUTPUT_PATH; the subdirectory uses the real
    // checkpoint name, not the full backup name.
    Path backupPath = new Path(conf.get("hbase.huawei.restore.tmpdir", OUTPUT_PATH),
        BackupUtils.getRealCheckPoint(backupName));
    Map<String, Job> submitList = new HashMap<>();

    // Add table to the check list. If it does not have incremental data, filter the
    // table.
    try (FileSystem fs = FileSystem.newInstance(conf)) {
      List<String> fixedTables = constructTaskList(backupPath, fs, tables, TaskType.RESTORE);
      // _ctmeta_ is never imported here, and removing it before filtering keeps it out of both
      // lists passed to IncBackupAdmin.
      fixedTables.remove("_ctmeta_");
      // Only tables whose incremental directory holds at least one non-hidden entry are passed as
      // tables with data; the full remaining list goes along separately.
      List<String> filterTables = filterIncrementalTable(fs, backupName, fixedTables);

      IncBackupAdmin admin = new IncBackupAdmin(conf);
      // The qualified path carries the file system scheme and authority so the submitted jobs
      // resolve the same HDFS.
      admin.restore(tmpBackpName, fs.makeQualified(backupPath).toString(), // get full quality path.
        BackupUtils.getLocalHDFSPath(fs,
          conf.get("hbase.huawei.restore.output.v2", "/user/hbase/backup/output"),
          backupName),
        filterTables, fixedTables, submitList);
      // Jobs are recorded under <OUTPUT_PATH>/<backupName>, the same .tasks file getProgress
      // reads, even when the restore tmpdir points elsewhere.
      write2TaskFileByList(new Path(OUTPUT_PATH, backupName), fs, submitList, TaskType.RESTORE);
      // An empty map after the restore call means IncBackupAdmin submitted nothing.
      if (MapUtils.isEmpty(submitList)) {
        // No job(s) submitted.
        return new HBaseBackupResult(false, backupName, backupName);
      }
    } catch (MultiBakupException e) {
      for (Throwable exception : e.getExceptions()) {
        LOG.error(exception.getMessage(), BackupUtils.fixExceptionToIOE(exception));
      }
      throw BackupUtils.fixExceptionToIOE(e);
    } catch (IOException e) {
      LOG.error("Failed to do the incremental restore : {}.", BackupUtils.replaceBlank(backupName),
        BackupUtils.fixExceptionToIOE(e));
      throw BackupUtils.fixExceptionToIOE(e);
    } finally {
      submitList.clear();
    }
    return new HBaseBackupResult(true, backupName, backupName);
  }

  /**
   * Keeps a table only if its incremental path exists and contains at least one entry not starting
   * with "_" or ".". Any failure for one table aborts the whole filter with an IOException naming
   * that table in the log.
   */
  private List<String> filterIncrementalTable(FileSystem fs, String backupName,
      List<String> tables) throws IOException {
    List<String> filterTables = new ArrayList<>();
    for (String tableName : tables) {
      try {
        Path dataPath = new Path(
            BackupUtils.getIncrementalBackupPath(BackupUtils.getRealCheckPoint(backupName),
              tableName, fs));
        if (fs.exists(dataPath)) {
          FileStatus[] files = fs.listStatus(dataPath, HIDDEN_FILE_FILTER);
          if (null != files && files.length > 0) {
            filterTables.add(tableName);
          }
        }
      } catch (IllegalArgumentException | IOException e) {
        LOG.error("Failed to check incremental data of table {}",
          BackupUtils.replaceBlank(tableName));
        throw BackupUtils.fixExceptionToIOE(e);
      }
    }
    return filterTables;
  }

  /**
   * Override that only delegates to the inherited restore.
   */
  @Override
  public HBaseBackupResult restore(String backupName, Path dataPath, List<String> tableList,
      Configuration conf) throws IOException {
    return super.restore(backupName, dataPath, tableList, conf);
  }

  /**
   * Called by constructTaskList before readTaskFile, so .tasks exists, with the default
   * permission, on a first run. Failures are rethrown with the cause's message appended.
   */
  private void checkThenCreateTaskFile(Path backupPath, FileSystem fs) throws IOException {
    try {
      BackupUtils.checkThenCreateFile(backupPath, ".tasks", fs,
        HBaseBackupConstants.DEFAULT_PERMISSION);
    } catch (IOException e) {
      throw BackupUtils.fixExceptionToIOE(e, "Failed to create task file." + e.getMessage());
    }
  }

  /**
   * Returns only the first line of .dest, the destination path written by preIncBackup. On an
   * empty file LineIterator.next() throws NoSuchElementException, which is not caught here.
   */
  private String readDestFile(Path path, FileSystem fs) throws IOException {
    String destpath = null;
    LineIterator iterator = null;
    try (FSDataInputStream in = fs.open(new Path(path, DEST_FILE_NAME));) {
      iterator = new LineIterator(new InputStreamReader(in, "UTF-8"));
      destpath = iterator.next();
    } catch (IOException e) {
      IOException ne = BackupUtils.fixExceptionToIOE(e);
      LOG.error("Failed to read dest file.", ne);
      throw ne;
    } finally {
      if (null != iterator) {
        // Closing the iterator closes its reader; this runs after the input stream has already
        // been closed by the try-with-resources.
        iterator.close();
      }
    }
    return destpath;
  }

  /**
   * Strips every "/" from each requested name, then drops names that analyzeTask finds among the
   * .tasks lines already recorded for this task type. For example, tables ["ns:a", "b"] with "b"
   * already recorded give ["ns:a"]. removeAll drops every duplicate of a recorded name.
   */
  private List<String> constructTableList(List<String> submitedList, List<String> tables,
      TaskType taskType) throws IOException {
    List<String> fixedTables = new ArrayList<>(tables.size());
    for (String table : tables) {
      table = table.replace("/", "");
      fixedTables.add(table);
    }

    // Task lines are split on "@"; only entries of the given task type take part.
    Map<String, String> submitedMap =
        BackupUtils.analyzeTask(submitedList, "@", taskType);
    List<String> removeList = new ArrayList<>();
    for (String table : submitedMap.keySet()) {
      if (fixedTables.contains(table)) {
        removeList.add(table);
      }
    }
    fixedTables.removeAll(removeList);
    return fixedTables;
  }

  /**
   * The task file must exist before it is read, hence create-then-read.
   */
  private List<String> constructTaskList(Path backupPath, FileSystem fs, List<String> tables,
      TaskType taskType) throws IOException {
    checkThenCreateTaskFile(backupPath, fs);
    return constructTableList(BackupUtils.readTaskFile(backupPath, fs), tables, taskType);
  }

  /**
   * Writes one "table@jobId@TYPE" line per submitted job, ending in the system line separator. The
   * job ID comes from the Job object. Write failures are wrapped with a message, logged at debug
   * level and rethrown.
   */
  private void write2TaskFileByList(Path path, FileSystem fs, Map<String, Job> submitList,
      TaskType taskType) throws IOException {
    Set<Map.Entry<String, Job>> submitEntry = submitList.entrySet();
    if (null == submitEntry) {
      throw new IOException("Failed to write .task file cause the submit entry is null.");
    }
    try (FSDataOutputStream output =
        BackupUtils.getOutStream(path, ".tasks", fs);) {
      for (Map.Entry<String, Job> entry : submitEntry) {
        output.writeBytes(entry.getKey() + "@"
            + entry.getValue().getJobID().toString() + "@" + taskType);
        output.writeBytes(System.getProperty("line.separator", "\n"));
      }
    } catch (IOException e) {
      IOException ne =
          BackupUtils.fixExceptionToIOE(e, "Failed to write .task file." + e.getMessage());
      debug("Failed to write .task file. Details=" + ne);
      throw ne;
    }
  }

  /**
   * Generate a list file named after each table in the backup directory. Each list file contains
   * the entries of the completed snapshot directory and all snapshot files of the table.
   * @param backupName backup name
   * @param snapshotFiles table name -&gt; files map
   * @param fs File system
   * @param conf configuration
   * @return list file path
   * @throws IOException If an I/O error occurred.
   */
  protected Path[] generateListingFile(String backupName,
      Map<String, List<Pair<SnapshotProtos.SnapshotFileInfo, Long>>> snapshotFiles, FileSystem fs,
      Configuration conf) throws IOException {
    // A null map is an error, unlike an absent snapshot for a single table, which getSnapshotFiles
    // simply leaves out.
    if (null == snapshotFiles) {
      LOG.error("Snapshot files is null.");
      throw new IOException("Snapshot files is null.");
    }
    // Listing files are written to <OUTPUT_PATH>/<backupName>, one per table, and each becomes the
    // input list of one distcp job.
    Path listingPath = new Path(OUTPUT_PATH, backupName);
    if (!BackupUtils.mkdir(listingPath, fs, HBaseBackupConstants.DEFAULT_PERMISSION)) {
      LOG.error("Failed to create temporal directory for list file(s).");
      throw new IOException("Failed to create temporal directory for list file(s).");
    }

    String tableName;
    int pos = 0;

    // The array has one slot per map entry and is filled in map iteration order through pos.
    Path[] filePath = new Path[snapshotFiles.size()];
    Set<Map.Entry<String, List<Pair<SnapshotProtos.SnapshotFileInfo, Long>>>> entry =
        snapshotFiles.entrySet();
    // An empty map fails here, so distcp4Full is never called with no listing files.
    if (BackupUtils.isEmpty(entry)) {
      LOG.error("Snapshot files is empty.");
      throw new IOException("Failed to create temporal directory for list file(s).");
    }

    for (Map.Entry<String, List<Pair<SnapshotProtos.SnapshotFileInfo, Long>>> keySet : entry) {
      tableName = keySet.getKey();
      String listingFileName = BackupUtils.fixTableName(tableName);
      String snapshotName = BackupUtils.getSnapshotName(backupName, tableName);
      // The completed snapshot directory lives under the HBase root directory; its top-level
      // entries are listed first in the table's file.
      Path snapshotDir = SnapshotDescriptionUtils
          .getCompletedSnapshotDir(snapshotName, CommonFSUtils.getRootDir(conf));
      try (FSDataOutputStream out = BackupUtils.getOutStream(listingPath, listingFileName, fs,
          HBaseBackupConstants.DEFAULT_PERMISSION);) {
        // Lists only the top level of the snapshot directory, leaving out names ending in
        // ".inprogress".
        for (FileStatus f : fs.listStatus(snapshotDir)) {
          // Skip in progress snapshot.
          if (!f.getPath().getName().endsWith(SNAPSHOT_IN_PROGRESS)) {
            out.writeBytes(f.getPath().toString() + "\n");
          }
        }

        List<Pair<SnapshotProtos.SnapshotFileInfo, Long>> files = keySet.getValue();
        // Adding all snapshot files (hfiles and others) to each backup table.
        for (Pair<SnapshotProtos.SnapshotFileInfo, Long> f : files) {
          // Each referenced file is resolved to its current location, for example an archived
          // HFile. A null answer means no copy of it was found, and the whole backup is aborted.
          String file = BackupUtils.getRealPath(fs,
            BackupUtils.getFilePath(f.getFirst(), conf), snapshotName, conf);
          if (null == file) {
            // If are unable to find the original file or the folder for the file
            // or the snapshot folder, there is no way to proceed.
            // The backup is broken.
            throw new IOException(
                "Could not find the snapshot file(s). It should not be happened.");
          }
          out.writeBytes(file + "\n");
        }
        // The path is stored before the stream closes. An exception for any table propagates, so a
        // partly filled array is never returned.
        filePath[pos++] = new Path(listingPath, listingFileName);
      } catch (IOException e) {
        IOException ne = BackupUtils.fixExceptionToIOE(e);
        LOG.error("Failed to create file list for table {}.", BackupUtils.replaceBlank(listingFileName),
          ne);
        throw ne;
      }
    }
    return filePath;
  }

  /**
   * Builds a table-to-files map for the tables whose snapshot for this backup exists. Other tables
   * are skipped without error, so the map can be smaller than the list. An empty map makes
   * generateListingFile throw.
   */
  private Map<String, List<Pair<SnapshotProtos.SnapshotFileInfo, Long>>> getSnapshotFiles(
      String backupName, List<String> tables, Configuration conf, FileSystem fs)
      throws IOException {
    Map<String, List<Pair<SnapshotProtos.SnapshotFileInfo, Long>>> snapshotFiles = new HashMap<>();
    try (Admin admin = getAdmin(conf);) {
      Path rootdir = CommonFSUtils.getRootDir(conf);
      Map<String, SnapshotDescription> snapshotMap = BackupUtils.getSnapshotNames(admin);
      for (String tableName : tables) {
        String snapshotName = BackupUtils.getSnapshotName(backupName, tableName);
        if (snapshotMap.get(snapshotName) == null) {
          continue;
        }
        // getSnapshotFiles reads the snapshot manifest in the completed snapshot directory under
        // the root directory.
        snapshotFiles.put(tableName,
            BackupUtils.getSnapshotFiles(conf, fs, SnapshotDescriptionUtils
                .getCompletedSnapshotDir(snapshotMap.get(snapshotName).getName(), rootdir)));
      }
    } catch (IOException e) {
      IOException ne = BackupUtils.fixExceptionToIOE(e);
      LOG.error("Failed to get snapshot files.", ne);
      throw ne;
    }
    return snapshotFiles;
  }

  /**
   * Dispatches on task type: BACKUP goes to copyForBackup, anything else to copyForRecovery. An
   * unsuccessful result becomes an IOException, so callers only ever get back a successful result.
   */
  public HBaseBackupResult remoteCopy(int clusterId, TaskInfo task, Configuration conf,
      boolean isIncremental) throws IOException {
    HBaseBackupResult result = null;
    String backupName = task.getBackupName();
    LOG.info("Start distcp task for {}.", BackupUtils.replaceBlank(backupName));
    if (TaskType.BACKUP.equals(task.getTaskType())) {
      result = copyForBackup(clusterId, task, conf, isIncremental);
    } else {
      result = copyForRecovery(clusterId, task, conf);
    }

    if (!result.isSuccess()) {
      throw new IOException("Failed to start distcp. Details = " + result.getDetails());
    }
    return result;
  }

  /**
   * Copies data into the local HDFS for a restore. When the task is not a file recovery,
   * copyForSnapshotRecovery is used instead. Otherwise each table is copied in turn, then _ctmeta_
   * when the flag is set, then the ACL table when the AccessController is running. The first
   * failure ends the copy with a failed result, and every submitted job is recorded in .tasks.
   */
  @SuppressWarnings("resource")
  private HBaseBackupResult copyForRecovery(int clusterId, TaskInfo task, Configuration conf)
      throws IOException {
    if (!task.isFileRecovery()) {
      return copyForSnapshotRecovery(task, conf);
    }
    HBaseBackupResult result = null;
    String backupName = task.getBackupName();
    // The .tasks file opened below collects one line per copy job started for this restore.
    Path taskPath = new Path(OUTPUT_PATH, backupName);

    try (Admin admin = getAdmin(conf); FileSystem fs = FileSystem.newInstance(conf);
        FSDataOutputStream out =
            BackupUtils.getOutStream(taskPath, ".tasks", fs,
              HBaseBackupConstants.DEFAULT_PERMISSION);) {
      DistcpTaskInfo distcpTaskInfo = null;
      for (String tableName : task.getTableList()) {
          distcpTaskInfo = new DistcpTaskInfo(clusterId, task, tableName, conf);
          // The namespace map gives the target namespace for a table; a missing or empty value
          // keeps the table's own namespace.
          result = distcpForRestore(distcpTaskInfo, task.getNamespaceMap().get(tableName), fs, out);
          if (!result.isSuccess()) {
              return new HBaseBackupResult(false,
                      "Failed copy data to local HDFS for table " + tableName + ".", backupName);
          }
      }
      // _ctmeta_ is copied only when this flag is true, which is not the default, and always keeps
      // its own namespace.
      if (conf.getBoolean("ctbase.backup.flag", false)) {
        DistcpTaskInfo ctbaseDistcpTaskInfo =
            new DistcpTaskInfo(clusterId, task, "_ctmeta_", conf);
        result = distcpForRestore(ctbaseDistcpTaskInfo, "", fs, out);
        if (!result.isSuccess()) {
          return new HBaseBackupResult(false,
              "Failed copy data to local HDFS for table _ctmeta_.",
              backupName);
        }
      }
      // Copy ACL data from backup to restore.
      if (AccessControlClient.isAccessControllerRunning(admin.getConnection())) {
        // ACL data is copied only if this cluster runs the AccessController; distcpForRestore
        // skips it when the backup holds no ACL data.
        DistcpTaskInfo aclDistcpTask = new DistcpTaskInfo(clusterId, task,
          PermissionStorage.ACL_TABLE_NAME.getNameAsString(), conf);
        result = distcpForRestore(aclDistcpTask, "", fs, out);
        if (!result.isSuccess()) {
          return new HBaseBackupResult(false, "Failed copy data to local HDFS for table "
              + PermissionStorage.ACL_TABLE_NAME.getNameAsString() + ".", backupName);
        }
      }
    } catch (IOException e) {
      // Any IOException in this block ends up as a failed result rather than an exception.
      BackupUtils.fixExceptionToIOE(e, "Failed to copy backup data to restore.");
      return new HBaseBackupResult(false, "Failed copy data to local HDFS.", backupName);
    }
    return new HBaseBackupResult(true, "Start copying recovery data to Local HDFS.", backupName);
  }

  /**
   * Restore straight from existing snapshots. Only the ACL data is copied, and only when the
   * AccessController runs. Each table is recorded with a blank job ID, so getProgress counts it as
   * finished at once and marks the restore as a snapshot recovery.
   */
  @SuppressWarnings("resource")
  private HBaseBackupResult copyForSnapshotRecovery(TaskInfo task, Configuration conf)
      throws IOException {
    String backupName = task.getBackupName();
    String srcPath = task.getSourcePath();
    Path taskPath = new Path(OUTPUT_PATH, backupName);

    try (Admin admin = getAdmin(conf); FileSystem fs = FileSystem.newInstance(conf);
        FSDataOutputStream out =
            BackupUtils.getOutStream(taskPath, ".tasks", fs,
              HBaseBackupConstants.DEFAULT_PERMISSION);) {
      if (AccessControlClient.isAccessControllerRunning(admin.getConnection())) {
        String fixedTableName =
            BackupUtils.fixTableName(PermissionStorage.ACL_TABLE_NAME.getNameAsString());
        // Copies the fixed-name ACL entry from the source path into the ACL table's incremental
        // path; a .tasks line is written only when the copy reports success.
        boolean copyResult =
            BackupUtils.copyFile(srcPath, null, fixedTableName, fixedTableName,
              BackupUtils.getIncrementalBackupPath(backupName,
                PermissionStorage.ACL_TABLE_NAME.getNameAsString(), fs),
              fs, conf);
        if (copyResult) {
          write2TaskFile(out, null, PermissionStorage.ACL_TABLE_NAME.getNameAsString(), backupName);
        }
      }
      if (!BackupUtils.isEmpty(task.getTableList())) {
        for (String table : task.getTableList()) {
          // A null OperateResult makes write2TaskFile record "table@@DISTCP", meaning no YARN job
          // to wait for.
          write2TaskFile(out, null, table, backupName);
        }
      }
    }
    return new HBaseBackupResult(true, "Copy recovery data to Local HDFS success.", backupName);
  }

  /**
   * Starts the backup's distcp copy. It first works out the tables not yet recorded as DISTCP,
   * then copies _ctmeta_ (when the flag is set) and the ACL table (when requested and the
   * controller runs), stopping on either failure. It then starts the incremental or the full
   * snapshot copy. IOExceptions come back as a failed result naming the destination.
   */
  @SuppressWarnings("resource")
  private HBaseBackupResult copyForBackup(int clusterId, TaskInfo task, Configuration conf,
      boolean isIncremental) {
    HBaseBackupResult result = null;
    String backupName = task.getBackupName();
    Path taskPath = new Path(OUTPUT_PATH, backupName);
    String destPath = task.getTargetPath();

    try (
      Admin admin = getAdmin(conf);
      FileSystem fs = FileSystem.newInstance(conf);
      FSDataOutputStream out =
          BackupUtils.getOutStream(taskPath, ".tasks", fs,
            HBaseBackupConstants.DEFAULT_PERMISSION);) {
      // Tables already copied in an earlier run are left out, so a repeated call resumes the copy.
      List<String> fixedTables = constructTaskList(taskPath, fs, task.getTableList(), TaskType.DISTCP);

      // Backup _ctmeta_ if the ctbase flag is set, default is false.
      if (!fixedTables.contains(BackupUtils.fixTableName("_ctmeta_"))
          && conf.getBoolean("ctbase.backup.flag", false)) {
        // The _ctmeta_ copy runs only when the flag is set and its fixed name is not among the
        // pending tables.
        result =
            distcpSingleTable(clusterId, fs, conf, out, backupName,
              "_ctmeta_", destPath, (BackupPath) task.getBackupPath());
        if (!result.isSuccess()) {
          LOG.error("Failed to backup _ctmeta_ for {}.", BackupUtils.replaceBlank(backupName));
          return result;
        }
      }
      // Both conditions must hold: the task asks for the ACL copy and this cluster runs the
      // AccessController.
      if (task.isCopyACL() && AccessControlClient.isAccessControllerRunning(admin.getConnection())) {
        if (!fixedTables
          .contains(BackupUtils.fixTableName(PermissionStorage.ACL_TABLE_NAME.getNameAsString()))) {
          result =
              distcpSingleTable(clusterId, fs, conf, out, backupName,
                PermissionStorage.ACL_TABLE_NAME.getNameAsString(), destPath,
                (BackupPath) task.getBackupPath());
          if (!result.isSuccess()) {
            LOG.error("Failed to backup acl & namespace for {}.", BackupUtils.replaceBlank(backupName));
            return result;
          }
        }
      }

      // An incremental copy sends local incremental data plus snapshot metadata; a full copy sends
      // every snapshot file through listing files.
      if (isIncremental) {
        result = this.distcp4Incremental(clusterId, fs, out, backupName, destPath, fixedTables, conf,
          (BackupPath) task.getBackupPath());
        if (!result.isSuccess()) {
          LOG.error("Failed to submit distcp task for {}, failure tables :{}.",
            BackupUtils.replaceBlank(backupName), BackupUtils.replaceBlank(result.getDetails()));
        }
      } else {
        result = copySnapshot(clusterId, task, conf, backupName, destPath, fs, out, fixedTables);
      }
    } catch (IOException e) {
      LOG.error("Failed to copy full backup data to destination path {}.", destPath,
        BackupUtils.fixExceptionToIOE(e));
      result = new HBaseBackupResult(false,
          String.format(Locale.ROOT,
            "Failed to copy full backup data to destination path %s. The details: %s",
            BackupUtils.replaceBlank(destPath), e.getMessage()),
          backupName);
    }
    return result;
  }

  /**
   * Full-copy pipeline: the snapshot file map feeds generateListingFile, whose files feed
   * distcp4Full, so each table with a snapshot gets one file-list-driven distcp job.
   */
  private HBaseBackupResult copySnapshot(int clusterId, TaskInfo task, Configuration conf,
      String backupName, String destPath, FileSystem fs, FSDataOutputStream out,
      List<String> fixedTables) throws IOException {
    Map<String, List<Pair<SnapshotProtos.SnapshotFileInfo, Long>>> snapshotFiles =
        getSnapshotFiles(backupName, fixedTables, conf, fs);
    Path[] listingFiles = generateListingFile(backupName, snapshotFiles, fs, conf);
    HBaseBackupResult result = distcp4Full(clusterId, listingFiles, fs, out, backupName, destPath,
      conf, (BackupPath) task.getBackupPath());
    if (result.isSuccess()) {
      LOG.info("Submit distcp task for {} successfully.", BackupUtils.replaceBlank(backupName));
    } else {
      LOG.error("Failed to submit distcp task for {}, failure tables : {}.",
        BackupUtils.replaceBlank(backupName), BackupUtils.replaceBlank(result.getDetails()));
    }
    return result;
  }

  private HBaseBackupResult distcpSingleTable(int clusterId, FileSystem fs, Configuration conf,
      FSDataOutputStream out, String backupName, String tableName, String destPath, BackupPath path)
      throws IOException {
    // The target is the table's "inc" subdirectory under the destination, using the fixTableName
    // form of the name.
    String targetPath = BackupUtils.getTargetPath(path, destPath, BackupUtils.fixTableName(tableName), "inc");
    // Copies the table's folder from the local backup directory; a RUNNING result means the job
    // was submitted.
    OperateResult result = HadoopRedundancyUtils.copyBetweenCluster(clusterId,
      BackupUtils.getLocalBackupDir(backupName, conf), "",
      BackupUtils.fixTableName(tableName), targetPath, false, conf.get("mapreduce.job.queuename"), path);
    return write2TaskFile(out, result, tableName, backupName);
  }

  /**
   * Copies one table's backup into local HDFS for a restore. The subpath is <relativePath>/<fixed
   * name>, or the fixed name alone when there is no relative path. For the ACL table the source is
   * checked first and a missing one is skipped as a success. The skip writes no .tasks line.
   */
  private HBaseBackupResult distcpForRestore(DistcpTaskInfo distcpTaskInfo, String targetNs,
      FileSystem fs, FSDataOutputStream out) throws IOException {
    String tableName = distcpTaskInfo.getTableName();
    String subPath = StringUtils.isEmpty(distcpTaskInfo.getRelativePath())
        ? BackupUtils.fixTableName(tableName)
        : distcpTaskInfo.getRelativePath() + "/" + BackupUtils.fixTableName(tableName);
    BackupPath path = distcpTaskInfo.getPath();
    String backupName = distcpTaskInfo.getBackupName();
    // Only the ACL table gets the existence check; user tables always go on to distcpUserTable.
    if (PermissionStorage.ACL_TABLE_NAME.getNameAsString().equals(tableName)) {
      String fullSrcPath = null;
      String srcPath = distcpTaskInfo.getSrcPath();
      // DISTCP path types read from the HDFS snapshot directory,
      // <src>/.snapshot/<backupName>/<subPath>; other types read <src>/<backupName>/<subPath>.
      if (BackupPathType.DISTCP.getValue().equals(path.getPathType())) {
        fullSrcPath = BackupUtils.getTargetPath(path, srcPath, HDFS_SNAPSHOT_FOLDER, backupName, subPath);
      } else {
        fullSrcPath = BackupUtils.getTargetPath(path, srcPath, backupName, subPath);
      }
      OperateResult checkResult = HadoopRedundancyUtils.isExistedFileInHDFS(
          distcpTaskInfo.getClusterId(), fullSrcPath, path);
      // Skip restoring ACL if there is no backup data for it.
      if (checkResult == null || OperateResult.ResultCode.FAILURE.equals(checkResult.getErrorCode())) {
        LOG.warn("No backup data for table hbase:acl, skip retore it.");
        return new HBaseBackupResult(true, "No backup data for table hbase:acl.");
      }
    }
    HBaseBackupResult backupResult = distcpUserTable(distcpTaskInfo,
      fs, out, subPath, targetNs, path);
    // A null result only occurs when no copy was attempted; it is then replaced by a plain success
    // for the table.
    if (backupResult != null) {
        return backupResult;
    }
    return new HBaseBackupResult(true, tableName, backupName);
  }

  /**
   * Copies one table's data for a restore. For DISTCP paths or "_full" backup names it makes a
   * single copy into the full-backup path of the real checkpoint. Otherwise it walks the chain of
   * checkpoints from getAllBackupPath and copies each one. Every job is recorded under the target
   * table name, which may be in a different namespace.
   */
  private HBaseBackupResult distcpUserTable(DistcpTaskInfo distcpTaskInfo, FileSystem fs,
                                            FSDataOutputStream out, String subPath, String targetNs, BackupPath path)
                                            throws IOException {
    OperateResult result = null;
    HBaseBackupResult backupResult = null;
      Configuration conf = distcpTaskInfo.getConf();
      String tableName = distcpTaskInfo.getTableName();
      // With a target namespace, "ns1:t1" becomes "ns2:t1" for every path and .tasks line built
      // below.
      String targetTableName = getTargetTableName(tableName, targetNs);
      int clusterId = distcpTaskInfo.getClusterId();
      String backupName = distcpTaskInfo.getBackupName();
      String targetPath = BackupUtils.getFullBackupPath(BackupUtils.getRealCheckPoint(backupName), targetTableName,
              fs);

      if (BackupPathType.DISTCP.getValue().equals(path.getPathType())
              || backupName.endsWith("_full")) {
          // DISTCP sources use the snapshot name argument; other sources append the backup name to
          // the source path.
          String tmpSrcPath = BackupPathType.DISTCP.getValue().equals(path.getPathType()) ? distcpTaskInfo.getSrcPath()
                  : BackupUtils.getTargetPath(null, distcpTaskInfo.getSrcPath(), backupName);
          result = HadoopRedundancyUtils.copyBetweenCluster(clusterId, tmpSrcPath,
                  BackupPathType.DISTCP.getValue().equals(path.getPathType()) ? backupName : null,
                  subPath, targetPath, false, conf.get("mapreduce.job.queuename"), path);
          backupResult = write2TaskFile(out, result, targetTableName, backupName);
          if (!backupResult.isSuccess()) {
              return backupResult;
          }
      } else {
          // Copy data of every checkpoint the current one depends on.
          List<String> allCheckPoints = getAllBackupPath(clusterId, backupName, tableName, path, conf);
          // Checkpoints come newest first, ending at the base checkpoint the chain depends on.
          for (String checkPointPath : allCheckPoints) {
              // Each path ends in <checkpoint>/<fixed table name>, so the parent's name is the
              // checkpoint name used for the target path and the .tasks line.
              String tmpCheckPoint = new Path(checkPointPath).getParent().getName();
              String tmpTargetPath = getTargetPath(clusterId, tableName, backupName, fs, conf, path,
                      targetTableName, tmpCheckPoint);
              result = HadoopRedundancyUtils.copyBetweenCluster(clusterId, checkPointPath, null, null, tmpTargetPath,
                      false, conf.get("mapreduce.job.queuename"), path);
              // Lines are recorded under the checkpoint name, not the backup name; the first
              // failure stops further copies.
              backupResult = write2TaskFile(out, result, targetTableName, tmpCheckPoint);
              if (!backupResult.isSuccess()) {
                  return backupResult;
              }
          }
      }
      return backupResult;

  }

  /**
   * Picks where one checkpoint's data lands in local HDFS. An incremental checkpoint with an "inc"
   * subdirectory goes to <tmpdir>/nas/<checkpoint>/<table>, where constructIncrDataForNas gathers
   * it later. A "_full" checkpoint, or one without "inc", goes to <tmpdir>/<real checkpoint of
   * backupName>/<table>.
   */
  private String getTargetPath(int clusterId, String tableName, String backupName, FileSystem fs, Configuration conf,
                               BackupPath path, String targetTableName, String tmpCheckPoint) {
      String tmpTargetPath;
      if (!tmpCheckPoint.endsWith("_full")
              && isIncSubDirExists(clusterId, tmpCheckPoint, tableName, path)) {
          // Incremental data of an incremental checkpoint goes to the nas directory.
          tmpTargetPath = BackupUtils.getLocalHDFSPath(fs, conf.get("hbase.huawei.restore.tmpdir", OUTPUT_PATH),
                  "nas", tmpCheckPoint, BackupUtils.fixTableName(targetTableName));
      } else {
          tmpTargetPath = BackupUtils.getLocalHDFSPath(fs, conf.get("hbase.huawei.restore.tmpdir", OUTPUT_PATH),
                  BackupUtils.getRealCheckPoint(backupName), BackupUtils.fixTableName(targetTableName));
      }
      return tmpTargetPath;
  }

  /**
   * Asks the backup cluster whether <full path>/<checkpoint>/<fixed table>/inc exists; only a
   * SUCCESS code counts as present.
   */
  private boolean isIncSubDirExists(int clusterId, String currentCheckPoint, String tableName,
                                    BackupPath backupPath) {
      String fullPath = HadoopRedundancyUtils.getFullPath(backupPath);
      String incSubDir = BackupUtils.getTargetPath(backupPath, fullPath, currentCheckPoint,
              BackupUtils.fixTableName(tableName), "inc");
      OperateResult result = HadoopRedundancyUtils.isExistedFileInHDFS(clusterId, incSubDir, backupPath);
      return OperateResult.ResultCode.SUCCESS.equals(result.getErrorCode());
  }

    /**
     * Returns the restore chain for a table as full paths, newest first. Checkpoint names sort
     * lexicographically, so their names must sort in creation order. For example, with [c1_full,
     * c2, c3], current c3, and both c3 and c2 having "inc" subdirectories, the result is [c3, c2,
     * c1_full]. The ACL table uses only the current checkpoint. Reaching the oldest name without a
     * base throws.
     */
    private List<String> getAllBackupPath(int clusterId, String currentCheckPoint, String tableName, BackupPath backupPath,
                                          Configuration conf) throws IOException {
        String fullPath = HadoopRedundancyUtils.getFullPath(backupPath);
        List<String> checkPointList = null;
        if (PermissionStorage.ACL_TABLE_NAME.getNameAsString().equals(tableName)) {
            checkPointList = new ArrayList<String>();
            checkPointList.add(BackupUtils.getTargetPath(backupPath, fullPath, currentCheckPoint,
                    BackupUtils.fixTableName(tableName)));
            return checkPointList;
        }

        // Get all backup points.
        checkPointList = HadoopRedundancyUtils.getSubFilesInHDFS(clusterId,
                fullPath, true, backupPath);
        // Sorting plus walking backwards visits checkpoints from newest to oldest.
        Collections.sort(checkPointList);
        ListIterator<String> itx = checkPointList.listIterator(checkPointList.size());
        boolean isFoundAll = false;
        List<String> allCheckPoints = new ArrayList<String>();
        boolean isFound = false;
        while (itx.hasPrevious()) {
            String current = itx.previous();
            if (current == null) {
                LOG.error("The checkpoint depends on is missing.");
                throw new IOException("The checkpoint depends on is missing.");
            }

            // After the current checkpoint is found, each older incremental checkpoint with an
            // "inc" subdirectory is added and the walk continues. The first "_full" checkpoint, or
            // one without "inc", is added as the base and ends the chain.
            if (isFound) {
                if (!current.endsWith("_full")
                        && isIncSubDirExists(clusterId, current, tableName, backupPath)) {
                    allCheckPoints.add(BackupUtils.getTargetPath(backupPath, fullPath, current,
                            BackupUtils.fixTableName(tableName)));
                    continue;
                } else {
                    allCheckPoints.add(BackupUtils.getTargetPath(backupPath, fullPath, current,
                            BackupUtils.fixTableName(tableName)));
                    isFoundAll = true;
                    break;
                }
            } else {
                // Checkpoints newer than the requested one are passed over.
                if (!current.equals(currentCheckPoint)) {
                    LOG.info("DefaultHBaseBackuoImpl.java-getAllBackupPath");
                    continue;
                }
                isFound = true;
                allCheckPoints.add(BackupUtils.getTargetPath(backupPath, fullPath, current,
                        BackupUtils.fixTableName(tableName)));
                // A current checkpoint without an "inc" subdirectory is complete on its own, so
                // the chain is just that one entry.
                if (isIncSubDirExists(clusterId, current, tableName, backupPath)) {
                    continue;
                } else {
                    isFoundAll = true;
                    break;
                }
            }
        }

        // No base was reached, either because the current checkpoint was never found or because
        // the walk ran past the oldest checkpoint.
        if (!isFoundAll) {
            LOG.error("The full backup checkpoint depends on is missing.");
            throw new IOException("The full backup checkpoint depends on is missing.");
        }
        return allCheckPoints;
    }

    /**
     * An empty namespace keeps the name. Otherwise the qualifier is moved into targetNs, for
     * example "ns1:t1" with "ns2" gives "ns2:t1", and "t1" gives "ns2:t1".
     */
    private String getTargetTableName(String tableName, String targetNs) {
        if (StringUtils.isEmpty(targetNs)) {
            return tableName;
        } else {
            TableName table = TableName.valueOf(tableName);
            String tableNameStr = table.getQualifierAsString();
            return TableName.valueOf(targetNs, tableNameStr).getNameAsString();
        }

    }

    /**
     * Builds one distcp job per table that has local incremental data. Its sources are the
     * non-hidden files under <OUTPUT_PATH>/<backupName>/data/<table> plus the entries of the
     * completed snapshot directory, and its target is the table's "inc" directory. Tables without
     * data are skipped and get no .tasks line.
     */
    protected HBaseBackupResult distcp4Incremental(int clusterId, FileSystem fs, FSDataOutputStream out,
      String backupName, String destPath, List<String> tables, Configuration conf, BackupPath path)
      throws IOException {
    LOG.info("Starting distcp for incremental backup.");
    List<HBaseBackupResult> results = new ArrayList<>();
    for (String table : tables) {
      // Obtain incremental data from local HDFS.
      Path tmpDataDir = new Path(BackupUtils.getLocalHDFSPath(fs,
        OUTPUT_PATH, backupName, "data", BackupUtils.fixTableName(table)));
      List<String> srcDirs = new ArrayList<>();
      FileStatus[] files = fs.listStatus(tmpDataDir, HIDDEN_FILE_FILTER);
      // A missing or empty data directory means no incremental data for this table, so no job is
      // started for it.
      if (null != files && files.length > 0) {
        for (FileStatus file : files) {
          srcDirs.add(file.getPath().toString());
        }
        // Obtain all hfile paths from snapshot.
        String snapshotName = BackupUtils.getSnapshotName(backupName, table);
        // Snapshot directory entries go with the data, leaving out in-progress names, so the
        // target holds the snapshot metadata too.
        Path snapshotDir = SnapshotDescriptionUtils.getCompletedSnapshotDir(snapshotName, CommonFSUtils.getRootDir(conf));
        for (FileStatus file : fs.listStatus(snapshotDir)) {
          // Skip in progress snapshot.
          if (!file.getPath().getName().endsWith(SNAPSHOT_IN_PROGRESS)) {
            srcDirs.add(file.getPath().toString());
          }
        }

        // Populate distcp job to backup incremental data.
        OperateResult result = HadoopRedundancyUtils.copyBetweenCluster(clusterId, srcDirs, "",
          BackupUtils.getTargetPath(path, destPath, BackupUtils.fixTableName(table), "inc"), conf.get("mapreduce.job.queuename"), path);
        // Every result is kept and merged below, so one table's failure does not stop the others
        // from being submitted.
        results.add(write2TaskFile(out, result, table, backupName));
      }
    }
    // Failure details are put in front of the existing text. Failures A then B give "B, A,
    // <backupName>".
    HBaseBackupResult finalResult = new HBaseBackupResult(true, backupName, backupName);
    for (HBaseBackupResult result : results) {
      if (!result.isSuccess()) {
        finalResult.setSuccess(false);
        finalResult.setDetails(result.getDetails() + ", " + finalResult.getDetails());
      }
    }
    return finalResult;
  }

  /**
   * Submits one file-list-driven distcp job per listing file, copying to <destPath>/<listing file
   * name>, which is the fixTableName form of the table. The results are merged the same way as in
   * distcp4Incremental, with failure details placed in front.
   */
  private HBaseBackupResult distcp4Full(int clusterId, Path[] listingFiles, FileSystem fs,
      FSDataOutputStream out, String backupName, String destPath, Configuration conf, BackupPath path)
      throws IOException {
    String tableName;
    String target;
    List<HBaseBackupResult> results = new ArrayList<>();
    HBaseBackupResult result = new HBaseBackupResult(true, backupName, backupName);

    for (Path listingFile : listingFiles) {
      tableName = listingFile.getName();
      target = destPath + "/" + tableName;
      // The listing file path is completed with the file system's scheme before it is handed to
      // the copy utility.
      OperateResult operateResult = HadoopRedundancyUtils.copyBetweenClusterBasedFile(clusterId,
        BackupUtil.getCompletePath(fs, listingFile.toString()), target,
        conf.get("mapreduce.job.queuename"), path);
      results.add(write2TaskFile(out, operateResult, tableName, backupName));
    }
    for (HBaseBackupResult r : results) {
      if (!r.isSuccess()) {
        result.setSuccess(false);
        result.setDetails(r.getDetails() + ", " + result.getDetails());
      }
    }
    return result;
  }

  private HBaseBackupResult write2TaskFile(FSDataOutputStream out, OperateResult result,
      String tableName, String backupName) throws IOException {
    HBaseBackupResult hbaseBackupResult = null;

    if (null == result) {
      // No job submitted: record a blank job ID so that the task is treated as finished.
      out.writeBytes(
        new StringBuilder().append(tableName).append("@").append("")
            .append("@").append(TaskType.DISTCP)
            .append(System.getProperty("line.separator", "\n")).toString());
      hbaseBackupResult = new HBaseBackupResult(true, tableName, backupName);
      return hbaseBackupResult;
    }

    // Only RUNNING means a job was submitted; SUCCESS or any other code counts as not started.
    boolean startCopy = OperateResult.ResultCode.RUNNING.equals(result.getErrorCode());
    if (startCopy) {
      out.writeBytes(
        tableName + "@" + result.getResult() + "@" + TaskType.DISTCP
            + System.getProperty("line.separator", "\n"));
      hbaseBackupResult = new HBaseBackupResult(true, tableName, backupName);
    } else {
      // The two-argument constructor is used here, so this failure result carries no backup name.
      hbaseBackupResult = new HBaseBackupResult(false, tableName + ", " + result.getDetailInfo());
    }

    return hbaseBackupResult;
  }

  /**
   * Deletes the local working directories and the backup's local data. A failed delete of the
   * local data adds its message to any earlier one, separated by ". ", and the result reports
   * failure instead of throwing. A null configuration throws.
   */
  public HBaseBackupResult cleanup(int clusterId, String backupName, Configuration conf)
      throws IOException {
    if (null == conf) {
      throw new IOException("Failed to clean up cause the configuration is null.");
    }
    HBaseBackupResult result = null;
    StringBuilder msg = new StringBuilder();
    try (FileSystem fs = FileSystem.newInstance(conf)) {
      // cleanupTmp returns true on every path that does not throw, so clean can only turn false
      // through the local-data delete below.
      boolean clean = cleanupTmp(fs, conf);

      if (!clean) {
        msg.append("Failed to clean path: " + OUTPUT_PATH + ".");
      }

      // Delete Local HDFS data.
      String localBackup = BackupUtils.getLocalBackupDir(backupName, conf);
      // The local backup directory is deleted through the redundancy utilities for the given
      // cluster, not through fs.
      OperateResult opResult = HadoopRedundancyUtils.deleteDirInHDFS(clusterId, localBackup);
      if (!OperateResult.ResultCode.SUCCESS.equals(opResult.getErrorCode())) {
        clean = false;
        if (msg.length() > 0) {
          msg.append(". ");
        }
        msg.append("Failed to delete local backup path: " + localBackup + ". Details="
            + opResult.getDetailInfo());
      }
      if (clean) {
        result = new HBaseBackupResult(clean, "Clean temporal directory success.", backupName);
      } else {
        result = new HBaseBackupResult(clean, msg.toString(), backupName);
      }
    }
    return result;
  }

  /**
   * Clean path: /user/hbase/backup and the restore temporal and output directories.
   * @param fs file system
   * @param conf configuration
   * @return true
   * @throws IOException If an I/O error occurred
   */
  private boolean cleanupTmp(FileSystem fs, Configuration conf) throws IOException {
    // Deleting OUTPUT_PATH removes the .tasks, .dest and listing files of every backup, not only
    // one.
    Path tmpPath = new Path(OUTPUT_PATH);
    if (fs.exists(tmpPath)) {
      fs.delete(tmpPath, true);
      LOG.info("{} clean up done.", tmpPath);
    } else {
      LOG.info("{} not exist.", tmpPath);
    }
    // With the default setting this is OUTPUT_PATH again, already removed above, so only a
    // separately configured directory is deleted here.
    Path restoreTmpDir = new Path(conf.get("hbase.huawei.restore.tmpdir", OUTPUT_PATH));
    if (fs.exists(restoreTmpDir)) {
      fs.delete(restoreTmpDir, true);
      LOG.info("{} clean up done.", restoreTmpDir);
    } else {
      LOG.info("{} not exist.", restoreTmpDir);
    }
    // Falls back to OUTPUT_PATH when unset, which is already gone, so only a configured output
    // directory is deleted here.
    Path restoreOutputPath = new Path(conf.get("hbase.huawei.restore.output.v2", OUTPUT_PATH));
    if (fs.exists(restoreOutputPath)) {
      fs.delete(restoreOutputPath, true);
      LOG.info("{} clean up done.", restoreOutputPath);
    } else {
      LOG.info("{} not exist.", restoreOutputPath);
    }
    return true;
  }

  /**
   * Deletes this backup's HBase snapshots and their HDFS snapshots, then its local data. The ACL
   * table and _ctmeta_ are added to the caller's list, so the list must be mutable and is changed.
   * A missing snapshot is only logged, but any IOException stops the removal and is rethrown.
   */
  public boolean removeSnapshots(int clusterId, String backupName, List<String> tables,
      Configuration conf) throws IOException {
    try (Admin admin = getAdmin(conf);
        FileSystem fs = FileSystem.newInstance(conf);) {
      String snapshotName;
      Map<String, SnapshotDescription> snapshots = BackupUtils.getSnapshotNames(admin);

      tables.add(PermissionStorage.ACL_TABLE_NAME.getNameAsString());
      tables.add("_ctmeta_");

      for (String tableName : tables) {
        snapshotName = BackupUtils.getSnapshotName(backupName, tableName);
        if (snapshots.containsKey(snapshotName)) {
          admin.deleteSnapshot(snapshotName);
          // The HDFS snapshot is deleted only when the HBase snapshot existed.
          HadoopRedundancyUtils.deleteSnapshotInHDFS(clusterId,
            CommonFSUtils.getRootDir(conf).toString(), snapshotName);
        } else {
          LOG.warn("Snapshot {} does not exist.", snapshotName);
          // Do not return, try to delete next snapshot.
        }
      }
      // Delete backup data on local HDFS.
      removeBackupDataOnLocalHDFS(clusterId, backupName, fs, conf);
    } catch (IOException e) {
      IOException ne = BackupUtils.fixExceptionToIOE(e);
      LOG.error("Failed to delete snapshot of {}.", backupName, ne);
      throw ne;
    }
    return true;
  }

  /**
   * Removes snapshots for several backups. A failure on one snapshot is stored and the loop goes
   * on. The HDFS snapshot delete is tried even when the HBase snapshot is missing. After all
   * backups, stored failures are thrown together. Failed snapshot names are gathered as ",s1,s2"
   * for the log.
   */
  public boolean removeSnapshots(int clusterId, List<String> backupNameList,
      List<String> tables, Configuration conf) throws IOException {
    MultiBakupException exceptions = new MultiBakupException();
    StringBuilder snapshotNames = new StringBuilder();
    try (Admin admin = getAdmin(conf); FileSystem fs = FileSystem.newInstance(conf);) {
      String snapshotName;
      Map<String, SnapshotDescription> snapshots = BackupUtils.getSnapshotNames(admin);

      for (String backupName : backupNameList) {
        for (String tableName : tables) {
          snapshotName = BackupUtils.getSnapshotName(backupName, tableName);
          try {
            if (snapshots.containsKey(snapshotName)) {
              admin.deleteSnapshot(snapshotName);
            } else {
              LOG.warn("Snapshot {} does not exist.", snapshotName);
              // Do not return, try to delete next snapshot.
            }
            HadoopRedundancyUtils.deleteSnapshotInHDFS(clusterId,
              CommonFSUtils.getRootDir(conf).toString(), snapshotName);
          } catch (IOException e) {
            // Suppressed exceptions hold each per-snapshot failure, and getExceptions() is checked
            // afterwards to decide whether to throw.
            exceptions.addSuppressed(e);
            snapshotNames.append(",").append(snapshotName);
          }
        }
        // Delete backup data on local HDFS.
        removeBackupDataOnLocalHDFS(clusterId, backupName, fs, conf);
      }

      if (!BackupUtils.isEmpty(exceptions.getExceptions())) {
        throw exceptions;
      }
    } catch (IOException e) {
      LOG.error("Failed to delete snapshot {}.", snapshotNames, BackupUtils.fixExceptionToIOE(e));
      exceptions.addException(e);
      throw exceptions;
    }
    return true;
  }

  /**
   * Deletes the snapshot-recovery data directory of the backup, qualified with the file system's
   * scheme and authority. A non-SUCCESS code throws with the detail info.
   */
  private boolean removeBackupDataOnLocalHDFS(int clusterId, String backupName, FileSystem fs,
      Configuration conf) throws IOException {
    Path path = BackupUtils.getPathForSnapshotRecovery(backupName, null, conf);
    OperateResult result =
        HadoopRedundancyUtils.deleteDirInHDFS(clusterId, fs.makeQualified(path).toString());
    if (!OperateResult.ResultCode.SUCCESS.equals(result.getErrorCode())) {
      throw new IOException("Failed to delete local HDFS data. Details=" + result.getDetailInfo());
    }
    return true;
  }

  /**
   * Kills the YARN applications recorded in the backup's .tasks file that are still running. Lines
   * with a blank job ID are skipped. Any IOException, YarnException or IllegalArgumentException is
   * rethrown as an IOException with a generic message.
   */
  public HBaseBackupResult stopTask(String backupName, Configuration conf) throws IOException {
    if (null == backupName || null == conf) {
      throw new IOException("Invalid backup name and configuration for stop backup request.");
    }
    debug("Start to kill the running job(s).");
    List<String> taskList = null;
    String jobId;
    ApplicationReport jobMeta;
    try (FileSystem fs = FileSystem.newInstance(conf);
        YarnClient yarnClient = YarnClient.createYarnClient();) {
      taskList = BackupUtils.readTaskFile(new Path(OUTPUT_PATH, backupName), fs);
      // The YARN client must be initialised and started before killApplication can be called.
      yarnClient.init(conf);
      yarnClient.start();
      for (String task : taskList) {
        // The job ID is the second "@" field. "t1@@DISTCP" splits into ["t1", "", "DISTCP"], so
        // the ID is empty and the line is skipped.
        jobId = task.split("@")[1];
        if (StringUtils.isEmpty(jobId)) {
          // No job was submitted for this step.
          continue;
        }
        jobMeta = BackupUtils.getJobMetaByJobId(conf, jobId);

        // Kill the JOB only if it is running.
        if (jobMeta.getFinalApplicationStatus() == FinalApplicationStatus.UNDEFINED) {
          // An UNDEFINED final status means the application has not finished; finished ones are
          // left alone.
          yarnClient.killApplication(jobMeta.getApplicationId());
          debug("Job: " + jobId + " has been killed.");
        }
      }
    } catch (IOException | IllegalArgumentException | YarnException e) {
      LOG.error("Failed to stop backup.");
      throw new IOException("Failed to stop backup.", BackupUtils.fixExceptionToIOE(e));
    }

    return new HBaseBackupResult(true, backupName + " has been stopped.", backupName);
  }

  /**
   * Lists namespaces or tables. With listNamespace it returns every namespace except the system
   * one. Otherwise it returns non-system tables, optionally limited to one namespace and filtered
   * by a regex on the qualifier. Full names are returned when no namespace is given, and
   * qualifiers when one is. A bad regex or an unknown namespace is logged, and whatever has been
   * collected so far is returned.
   */
  @Override
  public List<String> listTables(Configuration conf, String namespace, boolean listNamespace,
      String tableRegx) throws IOException {
    if (null == conf) {
      throw new IOException("Can't get tables from HBase cause the configuration is null.");
    }
    List<String> result = new ArrayList<>();
    try (Admin admin = getAdmin(conf)) {
      if (listNamespace) {
        NamespaceDescriptor[] nsArray = admin.listNamespaceDescriptors();
        for (NamespaceDescriptor ns : nsArray) {
          if (!NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR.equals(ns.getName())) {
            result.add(ns.getName());
          }
        }
      } else {
        List<TableDescriptor> tableNames = null;
        Pattern pattern = null;
        // If the table name regex is not specified, all table(s) will be matched.
        if (StringUtils.isNotEmpty(tableRegx)) {
          // Compiled before any listing, so an invalid regex always yields an empty list.
          pattern = Pattern.compile(tableRegx);
        }
        if (StringUtils.isEmpty(namespace)) {
          tableNames = admin.listTableDescriptors();
        } else {
          // The namespace name is encoded with the platform default charset when passed to the
          // HBase API.
          tableNames = admin.listTableDescriptorsByNamespace(namespace.getBytes());
        }

        for (TableDescriptor desc : tableNames) {
          TableName name = desc.getTableName();
          // Filter system tables.
          if (!name.isSystemTable() && filterTablesByRegex(name, pattern)) {
            // Full names such as "ns:t1" without a namespace argument; just "t1" when one was
            // given.
            result.add(StringUtils.isEmpty(namespace)
                ? name.getNameAsString()
                : name.getQualifierAsString());
          }
        }
      }
    } catch (PatternSyntaxException e) {
      LOG.error("Failed to parse table regex.", BackupUtils.fixExceptionToIOE(e));
    } catch (NamespaceNotFoundException e) {
      LOG.error("Namespace does not exist: {}", namespace);
    } catch (IOException e) {
      LOG.error("Failed to get table list.", BackupUtils.fixExceptionToIOE(e));
      throw BackupUtils.fixExceptionToIOE(e);
    }

    return result;
  }

  /**
   * Reports the progress of a backup or restore from its .tasks file. Blank job IDs and SUCCEEDED
   * jobs count as done, and any FAILED or KILLED job stops the rest and throws. When every line is
   * done it runs the next backup or restore step. Either way the result goes through
   * checkProgressResult. For example, lines with a blank ID, a job at 1.0 and one at 0.5 give 150
   * / (2 * 3) = 25%.
   */
  public HBaseBackupResult getProgress(int clusterId, String backupName, boolean isRestore,
      Configuration conf, Object backupPath) throws IOException {
    // An absent or wrong-typed backup path is reported as a failed result instead of an exception.
    if (backupPath == null || !(backupPath instanceof BackupPath)) {
      LOG.error("Failed to get progress and backup path is invalid.");
      return new HBaseBackupResult(false, "Failed to get progress and backup path is invalid.",
          backupName);
    }
    HBaseBackupResult result = null;
    int totalProgress = 0;
    int count = 0;

    List<String> taskList = null;
    String jobId;
    ApplicationReport jobMeta;
    // Becomes true once any line has a blank job ID; handleRestoreProgress then skips the
    // temporary snapshot.
    boolean isSnapshotRecovery = false;
    try (FileSystem fs = FileSystem.newInstance(conf);) {
      taskList = BackupUtils.readTaskFile(new Path(OUTPUT_PATH, backupName), fs);
      for (String task : taskList) {
        // Fewer than two "@" fields means the line has no job ID field at all, which is treated as
        // corrupt.
        String[] jobIdArray = task.split("@");
        if (jobIdArray.length < 2) {
          throw new IOException("Failed to parse job id from string: " + task + ".");
        }
        jobId = jobIdArray[1];
        if (StringUtils.isEmpty(jobId)) {
          // If no job submitted, there is no necessary to check the job status on
          // Yarn.
          count++;
          isSnapshotRecovery = true;
          continue;
        }
        // Each job's YARN report supplies both its progress fraction and its final status.
        jobMeta = BackupUtils.getJobMetaByJobId(conf, jobId);
        // calculate the progress
        totalProgress += jobMeta.getProgress() * 100;

        // Killing the remaining jobs first keeps the other copies from running on after one has
        // failed.
        if (jobMeta.getFinalApplicationStatus() == FinalApplicationStatus.FAILED
            || jobMeta.getFinalApplicationStatus() == FinalApplicationStatus.KILLED) {
          LOG.warn("Task {} is failed. Starting to killed the left jobs.", jobId);
          // Once a job has been failed, stop the left job(s).
          stopTask(backupName, conf);
          throw new IOException("Task " + jobId + " is failed.");
        } else if (jobMeta.getFinalApplicationStatus() == FinalApplicationStatus.SUCCEEDED) {
          count++;
        }
      }

      // If all tasks are completed, handle the next step.
      if (count == taskList.size()) {
        // Backups may need an incremental copy next; restores may need a snapshot restore, an
        // import or a bulk load.
        if (!isRestore) {
          result = handleBackupProgress(clusterId, backupName, fs, conf, (BackupPath) backupPath);
        } else {
          result = handleRestoreProgress(backupName, fs, isSnapshotRecovery, conf,
            (BackupPath) backupPath);
        }
      }
      // Calculate the average progress.
      result = checkProgressResult(taskList, backupName, totalProgress, result);
      // A null result (jobs still running) or a failed one from the next step is turned into a
      // percentage message here.
      return result;
    } catch (IOException | IllegalArgumentException | YarnException e) {
      LOG.error("Failed to get progress of task : {}.", BackupUtils.replaceBlank(backupName),
        BackupUtils.fixExceptionToIOE(e));
      throw BackupUtils.fixExceptionToIOE(e);
    }
  }

  /**
   * Integer division of the summed percentages by the divisor, truncating. For example, 250 / 4
   * gives "62%".
   */
  private HBaseBackupResult calFailProgress(String backupName, int totalProgress, int taskSize) {
    HBaseBackupResult result;
    // When not all tasks are completed, return current
    // progress.
    result = new HBaseBackupResult(false,
        "Tasks have processed " + totalProgress / (taskSize) + "%.", backupName);
    return result;
  }

  /**
   * A null result means jobs are still running, so the average is halved through HALF_PROGRESS. An
   * unsuccessful next-step result uses the plain average. A successful one is returned unchanged.
   * Only the successful case means the whole operation is finished.
   */
  private HBaseBackupResult checkProgressResult(List<String> taskList, String backupName,
      int totalProgress, HBaseBackupResult result) {
    HBaseBackupResult res;
    if (result == null) {
      res = calFailProgress(backupName, totalProgress, HALF_PROGRESS * taskList.size());
    } else if (!result.isSuccess()) {
      res = calFailProgress(backupName, totalProgress, taskList.size());
    } else {
      res = result;
    }
    LOG.info(res.getDetails());
    return res;
  }

  private HBaseBackupResult handleBackupProgress(int clusterId, String backupName, FileSystem fs,
      Configuration conf, BackupPath backupPath) throws IOException {
    Path output = new Path(OUTPUT_PATH, backupName);
    Path destFile = new Path(output, DEST_FILE_NAME);
    // The .dest file marks an incremental backup whose copy to the target has not started yet.
    if (fs.exists(destFile)) {

      // Rebuilds the copy task from what is on disk: the destination from .dest and the tables
      // from the BACKUP lines in .tasks.
      TaskInfo taskInfo = new TaskInfo();
      taskInfo.setTaskType(TaskType.BACKUP);
      taskInfo.setBackupName(backupName);
      taskInfo.setSourcePath(OUTPUT_PATH);
      taskInfo.setTargetPath(readDestFile(output, fs));
      taskInfo.setTableList(BackupUtils.getTablesFromTaskFile(output, fs, TaskType.BACKUP));
      taskInfo.setBackupPath(backupPath);

      // New DISTCP lines are added to .tasks, so later polls wait for those jobs as well.
      remoteCopy(clusterId, taskInfo, conf, true);

      // Delete .dest file.
      fs.delete(destFile, true);
      // Not success, so polling goes on. Once the new jobs finish and .dest is gone, the next pass
      // returns the finished result.
      return new HBaseBackupResult(false, "Start to copy incremental backup data to target path.",
          backupName);
    }
    return new HBaseBackupResult(true, "All tasks have finished already.", backupName);
  }

  /**
   * Next restore step, chosen by whether <restore output>/<backupName> exists. If it does not, the
   * copied data is still to be restored: ACL rows are cleared, a temporary snapshot is restored
   * unless this is a snapshot recovery, and import jobs are submitted. If it does, the imports
   * have produced HFiles, which are bulk loaded into every RESTORE table.
   */
  private HBaseBackupResult handleRestoreProgress(String backupName, FileSystem fs,
      boolean isSnapshotRecovery, Configuration conf, BackupPath backupPath)
      throws IllegalArgumentException, IOException {
    boolean isImport = fs
        .exists(new Path(conf.get("hbase.huawei.restore.output.v2", "/user/hbase/backup/output"), backupName));
    Path output = new Path(conf.get("hbase.huawei.restore.tmpdir", OUTPUT_PATH), backupName);
    HBaseBackupResult result = null;

    if (!isImport) {
      // The tables are the ones copied by the DISTCP jobs recorded for this restore.
      List<String> tables =
          BackupUtils.getTablesFromTaskFile(new Path(OUTPUT_PATH, backupName), fs,
            TaskType.DISTCP);

      // Removes the current ACL rows of the restored tables before their data is restored.
      clearACL(tables, conf);

      String tmpSnapshotName = null;
      if (!isSnapshotRecovery) {
        if (BackupPathType.DISTCP.getValue().equals(backupPath.getPathType())) {
          // DISTCP layout: each table's inc directory is moved aside and the temporary snapshot is
          // named backupName plus the current time in milliseconds.
          prepareIncrementalData(backupName, tables, fs);
          tmpSnapshotName = backupName + System.currentTimeMillis();
        } else {
          // Other path types gather the per-checkpoint data collected under "nas" and then restore
          // from the real checkpoint's directory.
          constructIncrDataForNas(backupName, tables, fs);
          String realCheckPoint = BackupUtils.getRealCheckPoint(backupName);
          tmpSnapshotName = realCheckPoint + System.currentTimeMillis();
          output = new Path(conf.get("hbase.huawei.restore.tmpdir", OUTPUT_PATH), realCheckPoint);
        }
        // Throws if the snapshot cannot be prepared or restored, after deleting the temporary
        // snapshots.
        restoreSnapshot(conf, output, tables, tmpSnapshotName);
      } else {
        // A snapshot recovery restores from the backup's own snapshots, which are named after
        // backupName.
        tmpSnapshotName = backupName;
      }

      // A successful incRestore means import jobs were submitted, so the restore is not finished
      // yet. A failed one means nothing to import, so it is done.
      if (incRestore(backupName, tables, conf, tmpSnapshotName).isSuccess()) {
        // Start import mapreduce task(s).
        result = new HBaseBackupResult(false, "Start import mapreduce task(s) successed.");
      } else {
        result = new HBaseBackupResult(true, "No import mapreduce task(s) submitted.");
      }

      // The backup's own snapshots are kept after a snapshot recovery; only a temporary snapshot
      // taken by this method is deleted.
      if (!isSnapshotRecovery) {
        // Delete the temporary snapshot.
        deleteTmpSnapshot(conf, tmpSnapshotName, tables);
      }
    } else {
      // Incremental recovery.
      List<String> tables =
          BackupUtils.getTablesFromTaskFile(new Path(OUTPUT_PATH, backupName), fs,
            TaskType.RESTORE);
      // Bulk load the imported HFiles of each table.
      try (Connection conn = ConnectionFactory.createConnection(conf)) {
        // One Connection is opened and closed around all the loads, separately from the cached
        // ones.
        for (String table : tables) {
          // HFiles for each table are read from <restore output>/<backupName>/<fixed table name>.
          loadHFile(
            BackupUtils.getLocalHDFSPath(fs,
              conf.get("hbase.huawei.restore.output.v2", "/user/hbase/backup/output"), backupName,
              BackupUtils.fixTableName(table)),
            table, conf, conn);
        }
      }
      result = new HBaseBackupResult(true, "Task have finished.");
    }

    return result;
  }

  /**
   * Prepares a temporary snapshot on HDFS from the output directory and restores it into HBase. If
   * the restore throws or reports failure, the temporary snapshots are deleted before the
   * IOException propagates. On success they remain for the caller to delete.
   */
  private void restoreSnapshot(Configuration conf, Path output, List<String> tables,
      String tmpSnapshotName) throws IOException {
    // prepare snapshot on HDFS.
    BackupUtils.prepareSnapshot(output, tmpSnapshotName, tables, conf);
    HBaseBackupResult result;
    try {
      // restore snapshot to HBase.
      result = restoreSnapshot(tmpSnapshotName, tables, conf);
    } catch (IOException e) {
      // Cleanup before rethrowing keeps a failed attempt from leaving temporary snapshots behind.
      deleteTmpSnapshot(conf, tmpSnapshotName, tables);
      throw e;
    }

    // if restore snapshot failed, delete the temporary snapshot.
    if (!result.isSuccess()) {
      deleteTmpSnapshot(conf, tmpSnapshotName, tables);
      throw new IOException("Failed to restore snapshot.");
    }
  }

  /**
   * Deletes the per-table snapshots named with the temporary prefix; ones already gone are only
   * logged.
   */
  @SuppressWarnings("resource")
  private void deleteTmpSnapshot(Configuration conf, String tmpSnapshotName, List<String> tables)
      throws IOException {
    // delete local snapshot.
    try (Admin admin = getAdmin(conf)) {
      Map<String, SnapshotDescription> snapshots = BackupUtils.getSnapshotNames(admin);
      for (String tableName : tables) {
        String snapshotName = BackupUtils.getSnapshotName(tmpSnapshotName, tableName);
        if (snapshots.containsKey(snapshotName)) {
          admin.deleteSnapshot(snapshotName);
        } else {
          LOG.warn("Snapshot {} does not exist.", snapshotName);
        }
      }
    }
  }

  /**
   * For each table, moves the "inc" directory of its full-backup path to the table's incremental
   * path, creating the parent first. Tables without "inc" are skipped.
   */
  private void prepareIncrementalData(String backupName, List<String> tableList, FileSystem fs)
      throws IOException {
    // Move incremental data of each table to restore directory.
    for (String table : tableList) {
      String fullPath = BackupUtils.getFullBackupPath(backupName, table, fs);

      Path incPath = new Path(fullPath, "inc");

      // Current backup file path with incremental data on local HDFS.
      Path targetPath = new Path(BackupUtils.getIncrementalBackupPath(backupName, table, fs));
      if (fs.exists(incPath)
          && BackupUtils.mkdir(targetPath.getParent(), fs, HBaseBackupConstants.DEFAULT_PERMISSION)) {
        // A single rename moves the whole directory under the new name.
        fs.rename(incPath, targetPath);
      }
    }
  }

  /**
   * Gathers the incremental data that getTargetPath put under
   * <tmpdir>/nas/<checkpoint>/<table>/inc into the current checkpoint's incremental path for each
   * table. Snapshot metadata files are kept only from the current checkpoint's own directory. With
   * no "nas" directory, only the ACL table's "inc" data under the real checkpoint is moved.
   */
  private void constructIncrDataForNas(String currentCheckPoint, List<String> tableList,
      FileSystem fs) throws IllegalArgumentException, IOException {
    String localRootPath = BackupUtils.getLocalHDFSPath(fs,
      fs.getConf().get("hbase.huawei.restore.tmpdir", OUTPUT_PATH));
    Path incrmentPath = new Path(localRootPath, "nas");
    String aclPath = BackupUtils.getLocalHDFSPath(fs, localRootPath,
      BackupUtils.getRealCheckPoint(currentCheckPoint),
      BackupUtils.fixTableName(PermissionStorage.ACL_TABLE_NAME.getNameAsString()));

    // Every checkpoint directory is visited for every table.
    if (fs.exists(incrmentPath)) {
      FileStatus[] checkPointArray = fs.listStatus(incrmentPath);
      for (String table : tableList) {
        Path targetPath =
            new Path(BackupUtils.getIncrementalBackupPath(
              BackupUtils.getRealCheckPoint(currentCheckPoint), table, fs));
        for (FileStatus sub : checkPointArray) {
          Path incPath = new Path(new Path(sub.getPath(), BackupUtils.fixTableName(table)),
              "inc");
          if (fs.exists(incPath)) {
            // The metadata-skip flag is off only for the subdirectory named exactly like the
            // current checkpoint, so only its metadata files are moved.
            moveFiles(incPath, targetPath, fs, !currentCheckPoint.equals(sub.getPath().getName()));
          }
        }
      }
    } else if (fs.exists(new Path(aclPath))) {
      // acl
      Path targetPath =
          new Path(BackupUtils.getIncrementalBackupPath(
            BackupUtils.getRealCheckPoint(currentCheckPoint),
            PermissionStorage.ACL_TABLE_NAME.getNameAsString(), fs));
      // ACL snapshot metadata is always skipped here.
      moveFiles(new Path(aclPath, "inc"), targetPath, fs, true);
    } else {
      LOG.info("DefaultHBaseBackupImpl.java-constructIncrDataForNas");
    }
  }

  /**
   * Moves each child of srcPath into the targetPath directory, creating targetPath first. The two
   * snapshot metadata names are left out when asked. A source that is not a directory is ignored.
   * A rename returning false, such as on a name clash, throws.
   */
  private void moveFiles(Path srcPath, Path targetPath, FileSystem fs, boolean skipSnapshotFile)
      throws FileNotFoundException, IOException {
    if (fs.isDirectory(srcPath)) {
      if (!BackupUtils.mkdir(targetPath, fs, HBaseBackupConstants.DEFAULT_PERMISSION)) {
        throw new IOException("Failed to create target dir:" + targetPath);
      }
      FileStatus[] subs = fs.listStatus(srcPath);
      if (subs != null) {
        for (FileStatus sub : subs) {
          // Skip snapshot metadata files if requested.
          if (skipSnapshotFile && (".snapshotinfo"
              .equals(sub.getPath().getName())
              || "data.manifest".equals(sub.getPath().getName()))) {
            LOG.info("Skip snapshot file.");
            continue;
          }
          // Renaming into an existing directory puts the child under it with the same name.
          if (!fs.rename(sub.getPath(), targetPath)) {
            // If target exist, rename will be failed.
            throw new IOException("Failed to rename file:" + sub.getPath());
          }
        }
      }
    }
  }

  /**
   * Deletes the ACL family of the row for each restored user table (the row key is the table
   * name). This runs only when the list contains the ACL table and the AccessController runs. The
   * ACL table and _ctmeta_ rows are left alone. For example, ["hbase:acl", "ns:t1"] gives one
   * Delete for row "ns:t1".
   */
  @SuppressWarnings("resource")
  private void clearACL(List<String> tableList, Configuration conf) throws IOException {
    if (BackupUtils.isEmpty(tableList)) {
      return;
    }

    boolean hasACLData = false;
    for (String table : tableList) {
      // The check runs only when the ACL table itself was restored, so its old entries can be
      // removed.
      if (PermissionStorage.ACL_TABLE_NAME.equals(TableName.valueOf(table))) {
        hasACLData = true;
        break;
      }
    }
    if (!hasACLData) {
      LOG.warn("Skip clear ACL because no backup ACL data.");
      return;
    }

    try (Admin admin = getAdmin(conf);) {
      if (!AccessControlClient.isAccessControllerRunning(admin.getConnection())) {
        LOG.warn("Skip clear ACL because hbase:acl does not exist.");
        return;
      }
    }
    // Clear current table-family ACL.
    try (Table t = getTable(conf, PermissionStorage.ACL_TABLE_NAME);) {
      List<Delete> deleteList = new ArrayList<>();
      for (String table : tableList) {
        // Filter system tables.
        if (!PermissionStorage.ACL_TABLE_NAME.equals(TableName.valueOf(table))
            && !"_ctmeta_".equals(table)) {
          Delete del = new Delete(TableName.valueOf(table).getName());
          del.addFamily(PermissionStorage.ACL_LIST_FAMILY);
          deleteList.add(del);
        }
      }
      if (!BackupUtils.isEmpty(deleteList)) {
        // All deletes go in one batch call; nothing is sent when no user tables were listed.
        t.delete(deleteList);
      }
    }
  }

  /**
   * Bulk loads the HFile directory at dataPath into the table, using the given Connection for the
   * table, admin and region locator. Any exception is logged and rethrown as an IOException.
   */
  private void loadHFile(String dataPath, String tableName, Configuration conf, Connection conn)
      throws IOException {
    Path hfofDir = new Path(dataPath);
    try {
      try (Table table = conn.getTable(TableName.valueOf(tableName));
          Admin admin = conn.getAdmin();
          RegionLocator locator = conn.getRegionLocator(table.getName())) {
        // Distribute incremental data to multiple RegionServer.
        new LoadIncrementalHFiles(conf).doBulkLoad(hfofDir, admin, table, locator);
      }
    } catch (Exception e) {
      LOG.error("Failed to load HFile for table {}.", BackupUtils.replaceBlank(tableName),
          BackupUtils.fixExceptionToIOE(e));
      throw BackupUtils.fixExceptionToIOE(e);
    }
  }

  /**
   * Stores the destination of a later incremental copy in <OUTPUT_PATH>/<backupName>/.dest. The
   * path is written only when the file's status reports zero length, so an existing destination is
   * kept. handleBackupProgress later reads this file to start the copy.
   */
  @SuppressWarnings("resource")
  public HBaseBackupResult preIncBackup(String backupName, String destPath, List<String> tables,
      Configuration conf) throws IOException {
    Path output = new Path(OUTPUT_PATH, backupName);
    try (FileSystem fs = FileSystem.newInstance(conf);
        FSDataOutputStream out = BackupUtils.getOutStream(output, DEST_FILE_NAME, fs,
          HBaseBackupConstants.DEFAULT_PERMISSION);) {
      // If .dest file is empty, writing the destination path to this file.
      if (0 == fs.getFileStatus(new Path(output, DEST_FILE_NAME)).getLen()) {
        debug("Create .dest file success and writing dest : " + BackupUtils.replaceBlank(destPath) + " to file.");
        // Written without a line separator; readDestFile reads it back as the first line.
        out.writeBytes(destPath);
      }
    } catch (IOException e) {
      IOException ne = BackupUtils.fixExceptionToIOE(e);
      LOG.error("Failed to write dest file.", ne);
      throw ne;
    }
    return new HBaseBackupResult(true, backupName);
  }

  /**
   * Lists the available checkpoints. DISTCP paths use the HDFS snapshots at the full path, and
   * other types use its subentries. filterCheckPoint is told which layout applies. An empty list
   * is only logged.
   */
  public List<String> getCheckPoint(int clusterId, Object backupPath, Configuration conf)
      throws IOException {
    if (null == backupPath || !(backupPath instanceof BackupPath) || null == conf) {
      throw new IOException("Backup path is not specified or load configuration failed.");
    }

    List<String> snapshotList = null;
    BackupPath path = (BackupPath) backupPath;
    if (BackupPathType.DISTCP.getValue().equals(path.getPathType())) {
      try (FileSystem fs = FileSystem.newInstance(conf)) {
        // The HDFS snapshots of the full backup path serve as the checkpoints.
        snapshotList = HadoopRedundancyUtils.querySnapshotInHDFS(clusterId,
            HadoopRedundancyUtils.getFullPath(path));
      } catch (IOException e) {
        LOG.error("Error with file system while getting check point.",
          BackupUtils.fixExceptionToIOE(e));
        throw e;
      }
    } else {
      // For other path types each subentry of the full path is a checkpoint.
      snapshotList = HadoopRedundancyUtils.getSubFilesInHDFS(clusterId,
          HadoopRedundancyUtils.getFullPath(path), true, path);
    }

    if (BackupUtils.isEmpty(snapshotList)) {
      LOG.info("There is no avaliable backup.");
    }

    return BackupUtils.filterCheckPoint(snapshotList,
      !BackupPathType.DISTCP.getValue().equals(path.getPathType()));
  }

  /**
   * Lists the tables in a backup. With no backup path, it uses the HBase snapshots whose names
   * begin with snapshotName and keep its naming scheme, giving names without a namespace the
   * default one. With a path, it takes the table lists parsed from the backup folder. Invalid
   * arguments throw.
   */
  public List<String> getBackupTableList(int clusterId, Object backupPath, String snapshotName,
      Configuration conf) throws IOException {
    if (null == backupPath || !(backupPath instanceof BackupPath) || null == conf) {
      throw new IOException("Invalid parameters to get available table(s) to restore.");
    }

    List<String> tableList = new ArrayList<>();
    BackupPath path = (BackupPath) backupPath;
    if (StringUtils.isEmpty(path.getPath())) {
      // Get backup data from HBase snapshot.
      try (Admin admin = getAdmin(conf);) {
        StringBuilder snapshotPattern = new StringBuilder();
        snapshotPattern.append("^");
        snapshotPattern.append(Pattern.quote(snapshotName));
        // Pattern.quote keeps any regex characters in the backup name literal; the suffix allows
        // letters, digits, "_", "-" and ".".
        snapshotPattern.append("[a-zA-Z_0-9-.]+$");
        List<SnapshotDescription> snapshotList =
            admin.listSnapshots(Pattern.compile(snapshotPattern.toString()));
        if (BackupUtils.isEmpty(snapshotList)) {
          LOG.warn("Found not table for specified snapshot name {}.", snapshotName);
          return Lists.newArrayList();
        }
        for (SnapshotDescription desc : snapshotList) {
          // Filter out other valid snapshot(s).
          if (checkSnapshotTable(snapshotName, desc)) {
            String tableName = desc.getTableNameAsString();
            // Add the default namespace to a table name without namespace.
            if (!tableName.contains(Character.toString(':'))) {
              // For example, "t1" becomes "default:t1", while "ns:t1" is left as it is.
              tableName = NamespaceDescriptor.DEFAULT_NAMESPACE_NAME_STR + ':' + tableName;
            }
            tableList.add(tableName);
          }
        }
      } catch (IOException e) {
        LOG.error(BackupUtils.fixExceptionToIOE(e).getMessage());
        throw e;
      }
    } else {
      // Get backup data from backup folder.
      Map<String, Pair<List<String>, List<String>>> backupInfoMap =
          BackupUtils.parseBackupInfo(clusterId, path, null, snapshotName);
      for (Map.Entry<String, Pair<List<String>, List<String>>> backupInfo : backupInfoMap
          .entrySet()) {
        // The second list of each parsed entry holds the table names; they are collected from
        // every entry.
        tableList.addAll(backupInfo.getValue().getSecond());
      }
    }

    return tableList;
  }

  /**
   * Keeps a snapshot only if its name is exactly what getSnapshotName builds from the prefix and
   * the snapshot's own table. Other snapshots that only match the prefix pattern are dropped.
   */
  private boolean checkSnapshotTable(String prefixSnapshotName, SnapshotDescription desc) {
    String tableName = desc.getTable();
    String defaultSnapshotName = BackupUtils.getSnapshotName(prefixSnapshotName, tableName);
    return defaultSnapshotName.equals(desc.getName());
  }

  /**
   * Restores the given tables from this backup's snapshots. Null arguments or an empty list throw.
   * The list is copied and handed to internalRestoreSnapshot. The "No table retored." result is
   * reached only if that call produced no result.
   */
  public HBaseBackupResult restoreSnapshot(String backupName, List<String> tables,
      Configuration conf) throws IOException {
    if (null == backupName || BackupUtils.isEmpty(tables) || null == conf) {
      throw new IOException("Invalid parameters to restore snapshot.");
    }
    List<String> primaryTables = new ArrayList<>();
    for (String t : tables) {
      primaryTables.add(t);
    }
    HBaseBackupResult result = null;

    // result is still null at this point, so the restore runs whenever the copied list is
    // non-empty.
    if (null == result || result.isSuccess()) {
      if (!BackupUtils.isEmpty(primaryTables)) {
        result = internalRestoreSnapshot(backupName, primaryTables, conf);
      }
    }

    if (result == null) {
      result = new HBaseBackupResult(false, "No table retored.");
    }
    return result;
  }

  /**
   * Resolves the snapshot of every table first; getSnapshotList throws if any user table lacks
   * one, so nothing is restored in that case. Each user table is then restored on a pool thread
   * with the shared Admin. The method waits for all of them and returns their names if any failed.
   */
  private HBaseBackupResult internalRestoreSnapshot(String backupName, List<String> tables,
      Configuration conf) throws IOException {
    Map<String, String> snapshots = getSnapshotList(backupName, tables, conf);
    Map<String, Future<Boolean>> taskList = new HashMap<>();
    ExecutorService pool = Executors.newFixedThreadPool(conf.getInt(SNAPSHOT_MAX_THREAD_NUM, 20));
    try (Admin admin = getAdmin(conf);) {
      for (Iterator<String> itx = tables.iterator(); itx.hasNext();) {
        String tableName = itx.next();
        // Skip system tables.
        if (TableName.valueOf(tableName).isSystemTable()) {
          continue;
        }
          // System tables and _ctmeta_ have no entry in the map, so they are skipped.
          String snapshotName = snapshots.get(tableName);
          if (StringUtils.isEmpty(snapshotName)) {
            continue;
          }
          // The lambda captures the Admin opened by this try, which is why the futures are awaited
          // before the block ends.
          taskList.put(tableName,
            pool.submit(() -> restoreSnapshot(tableName, snapshotName, admin)));
      }
      // The Admin is closed when this block ends, so wait for every restore first.
      for (Future<Boolean> f : taskList.values()) {
        try {
          f.get();
        } catch (ExecutionException e) {
          // Reported with the other results below.
        } catch (InterruptedException e) {
          // Restores the interrupt flag and stops waiting.
          Thread.currentThread().interrupt();
          break;
        }
      }

    } catch (IOException e) {
      LOG.error("Failed to restore snapshot.", BackupUtils.fixExceptionToIOE(e));
      throw BackupUtils.fixExceptionToIOE(e);
    }

    // Get task running result.
    StringBuilder failedTables = new StringBuilder();
    // Same collection as checkTasks: a false result or an exception adds the table name, separated
    // by ", ".
    for (Map.Entry<String, Future<Boolean>> task : taskList.entrySet()) {
      try {
        if (!task.getValue().get()) {
          // If a task was failed.
          if (failedTables.length() > 0) {
            failedTables.append(", ");
          }
          failedTables.append(task.getKey());
        }
      } catch (InterruptedException | ExecutionException e) {
        // Should not been happened
        if (failedTables.length() > 0) {
          failedTables.append(", ");
        }
        failedTables.append(task.getKey());
        LOG.error("Failed restore snapshot for table {}. Snapshot name={}",
          new Object[] { task.getKey(), snapshots.get(task.getKey()),
              BackupUtils.fixExceptionToIOE(e) });
      }
    }
    // The pool is shut down after every result has been read.
    pool.shutdown();

    HBaseBackupResult result = null;
    // If there is any failed task, return the failed tables.
    if (failedTables.length() != 0) {
      result = new HBaseBackupResult(false, failedTables.toString(), backupName);
    } else {
      result = new HBaseBackupResult(true, backupName, backupName);
    }
    return result;
  }

  /**
   * Maps each user table to this backup's snapshot name. System tables and _ctmeta_ are left out.
   * No snapshots at all, or a missing snapshot for any listed table, throws, so a returned map
   * covers every remaining table.
   */
  public Map<String, String> getSnapshotList(String backupName, List<String> tables,
      Configuration conf) throws IOException {
    if (null == backupName || BackupUtils.isEmpty(tables) || null == conf) {
      throw new IOException("Invalid parameters to get snapshot list.");
    }

    Map<String, String> snapshots = new HashMap<>();
    try (Admin admin = getAdmin(conf);) {
      Set<String> snapshotNames = BackupUtils.getSnapshotNames(admin).keySet();
      // An empty cluster snapshot list fails early, before any table is looked at.
      if (snapshotNames.size() == 0) {
        throw new IOException("No snapshot found.");
      }
      for (String t : tables) {
        // Skip system tables and _ctmeta_.
        if (TableName.valueOf(t).isSystemTable() || "_ctmeta_".equals(t)) {
          continue;
        }
        String snapshotName = BackupUtils.getSnapshotName(backupName, t);
        if (snapshotNames.contains(snapshotName)) {
          snapshots.put(t, snapshotName);
        } else {
          // The first table without a snapshot aborts the whole lookup.
          throw new IOException("No snapshot found for table " + t + ".");
        }
      }
    } catch (IOException e) {
      IOException ne = BackupUtils.fixExceptionToIOE(e);
      LOG.error("Failed to get snapshot list to restore. Details=", ne);
      throw ne;
    }
    return snapshots;
  }

  /**
   * Returns "Active" when the cluster metrics name a master and "Standby" otherwise; failures are
   * logged and rethrown.
   */
  @SuppressWarnings("resource")
  public String getClusterState(Configuration conf) throws IOException {
    debug("Get state of disaster recovery.");
    String clusterState = null;
    try (Admin admin = getAdmin(conf);) {
      // HBase 2.x has no disaster-recovery state: a cluster with an active master is "Active".
      clusterState = admin.getClusterMetrics(EnumSet.of(ClusterMetrics.Option.MASTER)).getMasterName() != null
          ? "Active" : "Standby";
    } catch (IOException e) {
      IOException ne = BackupUtils.fixExceptionToIOE(e);
      LOG.error("Failed to get cluster state.", ne);
      throw ne;
    }
    debug("Get state done.");
    return clusterState;
  }

  /**
   * Ignores its input and returns a new empty list, so callers never get index tables from this
   * class.
   */
  public List<String> getSecIndexTableList(List<String> tableList, Configuration conf)
      throws IOException {
    debug("Start get secondary index tables.");
    return new ArrayList<>();
  }

  /**
   * Checks the level before logging.
   */
  private void debug(String msg) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(msg);
    }
  }

  /**
   * Cache key for connectionMap, built from three ZooKeeper settings. Absent settings are left
   * out, and equals and hashCode look only at these values. So configurations that differ only in
   * other keys share one Connection.
   */
  static class ConfigurationInfo {
    /**
     * The fixed order of this array is also the order in which hashCode folds the values.
     */
    static final String[] MANAGER_PROPERTIES = {
      "hbase.zookeeper.quorum",
      "hbase.zookeeper.property.clientPort",
      "zookeeper.znode.parent"
    };
    private Map<String, String> properties;

    /**
     * A null configuration gives an empty map, and all such keys compare equal.
     */
    ConfigurationInfo(Configuration conf) {
      Map<String, String> m = new HashMap<>();
      if (conf != null) {
        for (String property : MANAGER_PROPERTIES) {
          String value = conf.get(property);
          if (value != null) {
            m.put(property, value);
          }
        }
      }
      // An unmodifiable map keeps the key's hash stable while it sits in the ConcurrentHashMap.
      properties = Collections.unmodifiableMap(m);
    }

    /**
     * Only present values are hashed, in array order, and property names do not count. With only
     * the quorum "zk" set, the hash is 31 * 1 + "zk".hashCode().
     */
    @Override
    public int hashCode() {
      int result = 1;
      for (String property : MANAGER_PROPERTIES) {
        String value = this.properties.get(property);
        if (value != null) {
          result = PRIME * result + value.hashCode();
        }
      }

      return result;
    }

    /**
     * The constructor always assigns a map, so the null branches below are never reached; equality
     * then rests on compareProperties.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null || getClass() != obj.getClass()) return false;
      ConfigurationInfo that = (ConfigurationInfo) obj;
      if (this.properties == null) {
        if (that.properties != null) return false;
      } else if (that.properties == null || compareProperties(that))
        return false;
      return true;
    }

    /**
     * Returns true as soon as one property differs, that is when it is missing on one side or has
     * unequal values; both missing counts as equal. So true means "not equal".
     */
    private boolean compareProperties(ConfigurationInfo that) {
      for (String property : MANAGER_PROPERTIES) {
        String thisValue = this.properties.get(property);
        String thatValue = that.properties.get(property);
        if (thisValue == null ? thatValue != null : !thisValue.equals(thatValue)) {
          return true;
        }
      }
      return false;
    }
  }
}
