/*
 * Rolls back secondary-index data for every indexed HBase table, in two runs of the tool. The
 * first run strips the index split policy from each table that still has it and exits with -1 so
 * services can be restarted. A later run submits one TableIndexerTask per table that still carries
 * index metadata to a fixed thread pool, then polls the futures once a second. Each successful
 * task removes the per-index attributes and index column family from its table. Results are merged
 * into a per-table success map, the index meta table is dropped, and the run's outcome (0 or 1) is
 * returned as the exit code.
 */
package com.huawei.hadoop.hbase.hindex.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.index.IndexSpecification;
import org.apache.hadoop.hbase.index.TableIndices;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Data rollback tool.
 * It removes HIndexSplitPolicy class from tables attributes in the first phase and later rolls back the
 * index data via TableIndexer.
 * As part of rollback, it removes C80 index meta data and C80 index column family.
 * After the completion, it drops the index meta table also.
 */
public class HIndexDataRollbackTool extends Configured implements Tool {
  private static final Log LOG = LogFactory.getLog(HIndexDataRollbackTool.class);

  /**
   * With logLevelFlag 0 the message is logged as an error and usage is still printed. With flag 1
   * it is only logged as a warning and the method returns early. A null or empty message, or any
   * other flag, prints usage without logging.
   */
  private void printUsage(String errorMsg, int logLevelFlag) {
    if (errorMsg != null && errorMsg.length() > 0) {
      if (logLevelFlag == 0) LOG.error(errorMsg);
      else if (logLevelFlag == 1) {
        LOG.warn(errorMsg);
        return;
      }
    }
    // The limit of 100 stated here is not checked in this class; the thread count comes from
    // ToolCommonUtils.initThreadPoolSize in run.
    System.out.println("\nUsage:\nHIndexDataRollbackTool -Dthreadpool.size=5\n"
        + "Below is one optional parameter:\n"
        + "\t-Dthreadpool.size: number of threads to use while building data via TableIndexer.\n"
        + "\tIf we do not pass this parameter/or pass an invalid value, default value 5 will be taken. "
        + "(NOTE: Maximum permissible value is 100, any value above this will fall back to 100)\n");
  }

  /**
   * Returns true only when all three kinds of index metadata are gone from the descriptor: the
   * split policy, every per-index specification attribute, and the index column family. Any one
   * left over means a rollback is still needed, so the table is resubmitted on every run until a
   * task fully succeeds. The admin argument is not read here.
   */
  private boolean isDataAlreadyBuilt(HTableDescriptor indexedTableDesc, ArrayList<String> indexNames,
      Admin admin) throws TableNotFoundException, IOException {
    String tableNameAsString = indexedTableDesc.getTableName().getNameAsString();

    // Check HIndexSplitPolicy
    String indexSplitPolicy = indexedTableDesc.getValue(HTableDescriptor.SPLIT_POLICY);
    // Compares against the exact fully qualified class name, so any other split policy counts as
    // already removed.
    if (indexSplitPolicy != null
        && indexSplitPolicy.equals("org.apache.hadoop.hbase.regionserver.HIndexSplitPolicy")) {
      LOG.debug("C80 Index Split Policy has not been dropped, need to re-build data for table "
          + tableNameAsString);
      return false;
    }

    // Check index specification
    for (String indexName : indexNames) {
      // The attribute key is "IDX#" followed by the string form of an ImmutableBytesWritable over
      // the index name's bytes. It must be built exactly as in getModifiedDescriptor, or the check
      // and the removal would look at different keys.
      String newIndexSpecKey =
          "IDX#" + new ImmutableBytesWritable(Bytes.toBytes(indexName)).toString();
      String newIndexSpecValue = indexedTableDesc.getValue(newIndexSpecKey);
      if (null != newIndexSpecValue) {
        LOG.debug("C80 Index Specification has not been dropped for index " + indexName
            + ", need to re-build data for table " + tableNameAsString);
        return false;
      }
    }

    // Check index column family
    byte[] indexColumnFamily = ToolCommonUtils.getIndexColumnFamily(indexedTableDesc);
    // An empty array from ToolCommonUtils is taken to mean the table has no index family; any
    // non-empty result means the family is still present.
    if (indexColumnFamily.length != 0) {
      LOG.debug("C80 Index column family has not been dropped, need to re-build data for table "
          + tableNameAsString);
      return false;
    }

    return true;
  }

  /**
   * Builds a copy of the descriptor with each named index's specification attribute and the index
   * column family removed; the caller applies it with modifyTable. Lookups go to the original
   * descriptor and removals to the copy, so the input is left unchanged. Attributes that are
   * already missing only log a warning, so the copy is returned even when nothing changed.
   */
  static HTableDescriptor getModifiedDescriptor(HTableDescriptor indexedTableDesc,
      List<String> indexNames) {
    String tableNameAsString = indexedTableDesc.getTableName().getNameAsString();

    // Copy constructor, so removals below do not touch indexedTableDesc.
    HTableDescriptor modifiedTableDesc = new HTableDescriptor(indexedTableDesc);
    // remove index specification
    for (String indexName : indexNames) {
      String newIndexSpecKey =
          "IDX#" + new ImmutableBytesWritable(Bytes.toBytes(indexName)).toString();
      String newIndexSpecValue = indexedTableDesc.getValue(newIndexSpecKey);
      if (null != newIndexSpecValue) {
        modifiedTableDesc.remove(newIndexSpecKey);
        LOG.info("C80 Index Specification attribute for index " + indexName
            + " needs to be removed for table " + tableNameAsString);
      } else {
        LOG.warn("C80 Index Specification attribute for index " + indexName
            + " is missing/already removed for table " + tableNameAsString
            + ". Nothing to do.");
      }
    }

    // remove index column family 
    if (ToolCommonUtils.hasIndexColumnFamily(indexedTableDesc)) {
      // removeFamily on the copy drops the whole index column family from the schema once
      // modifyTable applies it.
      byte[] indexColumnFamily = ToolCommonUtils.getIndexColumnFamily(indexedTableDesc);
      modifiedTableDesc.removeFamily(indexColumnFamily);
      LOG.info("C80 Index family " + Bytes.toString(indexColumnFamily)
          + " needs to be removed for table " + tableNameAsString);
    } else {
      LOG.warn("C80 Index family is missing/already removed for table " + tableNameAsString
          + ". Nothing to do.");
    }
    return modifiedTableDesc;
  }

  /**
   * Returns a copy without the SPLIT_POLICY attribute, but only when that attribute names the
   * index split policy class; any other policy is kept and only a warning is logged.
   */
  static HTableDescriptor removeSplitPolicy(HTableDescriptor indexedTableDesc) {
    String tableNameAsString = indexedTableDesc.getTableName().getNameAsString();

    HTableDescriptor modifiedTableDesc = new HTableDescriptor(indexedTableDesc);
    // remove split policy
    String indexSplitPolicy = indexedTableDesc.getValue(HTableDescriptor.SPLIT_POLICY);
    if (indexSplitPolicy != null
        && indexSplitPolicy.equals("org.apache.hadoop.hbase.regionserver.HIndexSplitPolicy")) {
      modifiedTableDesc.remove(HTableDescriptor.SPLIT_POLICY);
      LOG.info("C80 Index Split Policy attribute needs to be removed for table "
          + tableNameAsString);
    } else {
      LOG.warn("C80 Index Split Policy attribute is missing/already removed for table "
          + tableNameAsString + ". Nothing to do.");
    }

    return modifiedTableDesc;
  }

  /**
   * Runs TableIndexer for one table and, only if it exits with 0, rewrites the table descriptor to
   * drop its index metadata. A non-zero status leaves the metadata in place, so isDataAlreadyBuilt
   * returns false on the next run and the table is retried.
   */
  private static class TableIndexerTask implements Callable<Integer> {
    private final Configuration conf;
    private final TableName tableName;
    private final ArrayList<String> indexNames;
    private final Admin admin;

    public TableIndexerTask(Configuration conf, TableName tableName,
        ArrayList<String> indexNames, Admin admin) {
      // Each task works on its own Configuration copy, so the unset in call() does not reach the
      // configuration shared with the other tasks and the main thread.
      this.conf = new Configuration(conf);
      this.tableName = tableName;
      this.indexNames = indexNames;
      this.admin = admin;
    }

    @Override
    public Integer call() throws Exception {
      String tableNameAsString = tableName.getNameAsString();

      LOG.info("Data rollback via TableIndexer started for indices " + indexNames
          + " of the  table " + tableNameAsString);

      Map<String, String> tableIndexerParamMap = new HashMap<>();
      tableIndexerParamMap.put("tablename.to.index", tableNameAsString);
      String[] tableIndexerArgs = ToolCommonUtils.getArgsForToolRun(tableIndexerParamMap);

      // Stays -1 only until ToolRunner returns; an exception from TableIndexer is turned into
      // status 1.
      int status = -1;
      try {
        status = ToolRunner.run(conf, new TableIndexer(), tableIndexerArgs);
      } catch (Exception e) {
        LOG.error("Data rollback via TableIndexer for indices " + indexNames + " of the table "
            + tableNameAsString + " encountered the following exception during data build: ", e);
        status = 1;
      } finally {
        // Runs whether or not TableIndexer succeeded, clearing the table-name key from this task's
        // configuration copy.
        conf.unset("tablename.to.index");
      }

      if (status != 0) {
        LOG.error("Data rollback via Tableindexer failed for indices " + indexNames
            + " of the table " + tableNameAsString);
        return status;
      }

      // We have successfully built the data. Remove meta data of H-Index
      // Each task uses its own Admin from the shared connection, since Admin is not thread-safe.
      try (Admin taskAdmin = admin.getConnection().getAdmin()) {
        HTableDescriptor indexedTableDesc = taskAdmin.getTableDescriptor(tableName);
        // The descriptor is fetched fresh after TableIndexer ran instead of reusing the one from
        // run(), so the removals apply to the table's current state.
        HTableDescriptor modifiedTableDesc = getModifiedDescriptor(indexedTableDesc, indexNames);
        try {
          taskAdmin.modifyTable(tableName, modifiedTableDesc);
          LOG.info("All the C80 index meta data/atrrributes have been deleted successfully "
              + "from descriptor of table " + tableNameAsString);
        } catch (IOException e) {
          LOG.error("Failed to modify table descriptor for table " + tableNameAsString
              + " due to exception ", e);
          // A failed modifyTable makes the task return 1 even though TableIndexer succeeded, so
          // the table shows as failed and its metadata is checked again on the next run.
          status = 1;
        }
      }

      return status;
    }
  }

  /**
   * Only flips an existing entry to false. Every indexed table is seeded with true in run() before
   * any failure can be recorded, so the error branch means the table was never seeded.
   */
  private void updateDataBuildStatusMap(TableName tableName,
      HashMap<TableName, Boolean> buildStatusMap) {
    if (buildStatusMap.containsKey(tableName)) {
      buildStatusMap.put(tableName, false);
      LOG.trace("Updating build status map entry for table " + tableName.getNameAsString()
          + " and setting value to false");
    } else {
      LOG.error("Could not find entry for table " + tableName.getNameAsString()
          + " in build status map");
    }
  }

  /**
   * Makes one pass over the pending futures. Finished ones are removed from taskStatusMap, so each
   * result is read and logged exactly once across repeated calls. Returns whether nothing is left
   * pending, and 1 if any future read in this pass failed, otherwise 0. For example, with tables A
   * done and failed and B still running, A is removed and marked false, and the result is (false,
   * 1).
   */
  private Pair<Boolean, Integer> areAllJobsDone(HashMap<TableName, Future<Integer>> taskStatusMap,
      HashMap<TableName, Boolean> buildStatusMap) {
    Iterator<Map.Entry<TableName, Future<Integer>>> futureMapIter =
        taskStatusMap.entrySet().iterator();
    int returnValue = 0;
    while (futureMapIter.hasNext()) {
      Map.Entry<TableName, Future<Integer>> currFuture = futureMapIter.next();
      TableName currTableName = currFuture.getKey();
      Future<Integer> currTableFuture = currFuture.getValue();
      String tableNameAsString = currTableName.getNameAsString();
      if (currTableFuture.isDone()) {
        // Removing through the iterator is the only safe way to drop the entry while iterating the
        // HashMap.
        futureMapIter.remove();
        try {
          Integer status = currTableFuture.get();
          if (status.intValue() == 0) {
            LOG.info("Data rollback via TableIndexer for table " + tableNameAsString
                + " completed successfully.");
          } else {
            LOG.error("Data rollback via TableIndexer for table " + tableNameAsString
                + " failed with status " + status);
            updateDataBuildStatusMap(currTableName, buildStatusMap);
            // Any non-zero task status, whatever its value, is reported to the caller as 1.
            returnValue = 1;
          }
        } catch (InterruptedException e) {
          LOG.error("Data rollback via TableIndexer for table " + tableNameAsString
              + " interrupted with exception ", e);
          updateDataBuildStatusMap(currTableName, buildStatusMap);
          returnValue = 1;
        } catch (ExecutionException e) {
          LOG.error("Data rollback via TableIndexer for table " + tableNameAsString
              + " failed with exception ", e);
          updateDataBuildStatusMap(currTableName, buildStatusMap);
          returnValue = 1;
        }
      } else {
        LOG.trace("Data rollback via TableIndexer for table " + tableNameAsString
            + " is still running.");
      }
    }
    // An empty map means every submitted task has been collected; if no tasks were submitted, the
    // first call already returns true.
    return new Pair<Boolean, Integer>(taskStatusMap.isEmpty(), returnValue);
  }

  /**
   * Polls areAllJobsDone once a second until no futures remain. The status passed in is kept if it
   * is already non-zero, so a failure from an earlier step is never overwritten. Otherwise the
   * first pass that reports 1 sets it to 1, and later passes cannot reset it to 0.
   */
  private int checkAndLogAllJobCompletionStatus(int statusCode,
      HashMap<TableName, Boolean> buildStatusMap,
      HashMap<TableName, Future<Integer>> taskStatusMap) {
    while (true) {
      Pair<Boolean, Integer> jobStatus = areAllJobsDone(taskStatusMap, buildStatusMap);
      if (statusCode == 0) {
        statusCode = jobStatus.getSecond().intValue();
      }
      if (jobStatus.getFirst().booleanValue() == true) {
        break;
      } else {
        try {
          // An interrupt only logs a warning and the loop keeps polling, so the method returns
          // only after every task has finished.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          LOG.warn("Main thread interrupted.");
        }
      }
    }
    LOG.info("All threads completed with status " + statusCode);
    return statusCode;
  }

  /**
   * Disables and deletes the index meta table, passing statusCode through unchanged unless an
   * IOException turns it into 1. A missing table only logs and leaves the status as it is.
   * Deletion happens only when the table was enabled and then reported disabled.
   */
  int dropHIndexMetaTable(int statusCode, Admin admin) {
    TableName indexMetaTableName = TableName.valueOf(ToolConstants.INDEX_META_TABLE);
    try {
      if (admin.tableExists(indexMetaTableName)) {
        if (admin.isTableEnabled(indexMetaTableName)) {
          admin.disableTable(indexMetaTableName);
          if (admin.isTableDisabled(indexMetaTableName)) {
            admin.deleteTable(indexMetaTableName);
          }
        }
      } else {
        LOG.error("Index meta table  is missing/already dropped " + indexMetaTableName
            + ". Nothing to do.");
      }
    } catch (IOException e) {
      LOG.error("Failed to drop index meta table " + indexMetaTableName + " due to exception ", e);
      statusCode = 1;
    }
    return statusCode;
  }

  /**
   * Splits tables into successes (first list) and failures (second list) by their build status
   * value; the order follows HashMap iteration, not the order the tables were listed.
   */
  private Pair<List<String>, List<String>> getTableStatusPair(
      HashMap<TableName, Boolean> buildStatusMap) {
    Pair<List<String>, List<String>> tableStatusList =
        new Pair<List<String>, List<String>>(new ArrayList<String>(), new ArrayList<String>());

    Iterator<Map.Entry<TableName, Boolean>> buildMapIter = buildStatusMap.entrySet().iterator();
    while (buildMapIter.hasNext()) {
      Map.Entry<TableName, Boolean> currEntry = buildMapIter.next();
      TableName currTableName = currEntry.getKey();
      if (currEntry.getValue().booleanValue() == true) {
        tableStatusList.getFirst().add(currTableName.getNameAsString());
      } else {
        tableStatusList.getSecond().add(currTableName.getNameAsString());
      }
    }
    return tableStatusList;
  }

  /**
   * Each list is logged only when it is non-empty, so a run with no indexed tables logs neither
   * line.
   */
  private void printAllJobCompletionStatus(HashMap<TableName, Boolean> buildMap) {
    Pair<List<String>, List<String>> tableStatusList = getTableStatusPair(buildMap);

    List<String> successfulTableList = tableStatusList.getFirst();
    if (!successfulTableList.isEmpty()) {
      LOG.info("Data rollback succeeded for following tables " + successfulTableList);
    }

    List<String> failedTableList = tableStatusList.getSecond();
    if (!failedTableList.isEmpty()) {
      LOG.info("Data rollback failed for following tables " + failedTableList);
    }
  }

  /**
   * Return codes: 0 on success, 1 when any step failed, and -1 when split policies were removed
   * and the tool must be re-run after a restart.
   */
  @Override
  public int run(String[] args) {
    // Layers the HBase default resources under the configuration supplied by ToolRunner, so -D
    // options such as threadpool.size still apply.
    setConf(HBaseConfiguration.create(getConf()));
    Configuration conf = getConf();

    int returnValue = 0;
    
    int threadpoolSize = -1;
    try {
      // A NumberFormatException from parsing threadpool.size falls back to 5 threads and logs only
      // a warning, without printing usage.
      threadpoolSize = ToolCommonUtils.initThreadPoolSize(conf);
    } catch(NumberFormatException e) {
      threadpoolSize = 5;
      printUsage("Size of the threadpool is not set or proper, using default value "
          + threadpoolSize, 1);
    }
    
    // The connection and admin are closed at the end of the try blocks, after every task has
    // finished with the admins it opened from this connection.
    try (Connection conn = ConnectionFactory.createConnection(conf)){
      try (Admin admin = conn.getAdmin()){
        HashMap<TableName, Boolean> buildStatusMap = new HashMap<>();

        // Step 1: Get all tables in the cluster
        HTableDescriptor[] tableDescs = null;
        try {
          tableDescs = admin.listTables();
        } catch (IOException ex) {
          LOG.error("Failed to list tables present in the cluster."
              + "Please re-run the tool, after fixing exception ", ex);
          returnValue = 1;
          LOG.info("EXIT CODE: " + returnValue);
          return returnValue;
        }
  
        List<HTableDescriptor> indexedTableDescs = null;
        try {
          indexedTableDescs = ToolCommonUtils.filterIndexedTableDesc(tableDescs, admin);
        } catch (IOException ex) {
          LOG.error("Failed to filter descriptors of indexed user tables. "
              + "Please re-run the tool, after fixing exception ", ex);
          returnValue = 1;
          LOG.info("EXIT CODE: " + returnValue);
          return returnValue;
        }
  
        // Step 2: Drop HIndexSplitPolicy split policy from attributes of all the indexed tables
        boolean wasAnySplitPolicyRemoved = false;
        for (HTableDescriptor indexedTableDesc : indexedTableDescs) {
          TableName tableName = indexedTableDesc.getTableName();
          String tableNameAsString = tableName.getNameAsString();
          // Every indexed table starts as successful; failures later flip the entry to false
          // through updateDataBuildStatusMap.
          buildStatusMap.put(tableName, true);
  
          String indexSplitPolicy = indexedTableDesc.getValue(HTableDescriptor.SPLIT_POLICY);
          if (indexSplitPolicy != null
              && indexSplitPolicy.equals("org.apache.hadoop.hbase.regionserver.HIndexSplitPolicy")) {
            HTableDescriptor descWithNoSplitPolicy = removeSplitPolicy(indexedTableDesc);
            try {
              admin.modifyTable(tableName, descWithNoSplitPolicy);
              LOG.info("C80 HIndexSplitPolicy atrrributes dropped successfully "
                  + "from descriptor of table " + tableNameAsString);
              wasAnySplitPolicyRemoved = true;
            } catch (IOException ex) {
              LOG.error("Failed to modify table descriptor for table " + tableNameAsString
                  + " due to exception ", ex);
              // Mark the table as failed in the build status map
              updateDataBuildStatusMap(tableName, buildStatusMap);
              returnValue = 1;
            }
          }
        }
  
        // Removing even one split policy stops the run before any data rollback. On the next run
        // no table carries the policy any more, so this flag stays false and the tool continues to
        // step 3.
        if (wasAnySplitPolicyRemoved) {
          LOG.info("Tool has successfully removed HIndeSplitPolicy class from table attributes. "
              + "PLEASE FIRST RESTART HBASE SERVICES AND THEN ENABLE ALL TABLES ENDING WITH '_idx' "
              + "AND FINALLY RE-RUN THE TOOL..");
          // Returning here skips the pool, the meta table drop and the status summary; -1 tells
          // the caller that a restart and a re-run are needed.
          returnValue = -1;
          LOG.info("EXIT CODE: " + returnValue);
          return returnValue;
        } else {
          LOG.info("HIndeSplitPolicy class already removed from table attributes. "
              + "Moving forward with the rollback operation");
        }
  
        // Step 3: Roll back data by running TableIndexer in parallel for indexed user tables
        SecurityManager securityManager = System.getSecurityManager();
        // The current security manager is saved above and restored once all TableIndexer runs have
        // finished.
        System.setSecurityManager(new ToolCommonUtils.TableIndexerSecurityManager());
        ExecutorService pool = Executors.newFixedThreadPool(threadpoolSize);
  
        HashMap<TableName, Future<Integer>> taskStatusMap = new HashMap<>();
        for (HTableDescriptor indexedTableDesc : indexedTableDescs) {
          TableName tableName = indexedTableDesc.getTableName();
          String tableNameAsString = tableName.getNameAsString();
  
          TableIndices tableIndices = new TableIndices();
          ArrayList<String> indexNames = new ArrayList<>();
          // The serialized TableIndices stored under INDEX_SPEC_KEY supply the index names; they
          // are parsed only to collect those names.
          byte[] indexSpecBytes = indexedTableDesc.getValue(ToolConstants.INDEX_SPEC_KEY);
          if (null != indexSpecBytes) {
            try {
              tableIndices.readFields(indexSpecBytes);
            } catch (IOException ex) {
              LOG.error("Failed to parse table indices for the table " + tableNameAsString
                  + " due to exception ", ex);
              updateDataBuildStatusMap(tableName, buildStatusMap);
              returnValue = 1;
              continue;
            }
  
            List<IndexSpecification> indicesList = tableIndices.getIndices();
            ListIterator<IndexSpecification> indicesIter = indicesList.listIterator();
            while (indicesIter.hasNext()) {
              IndexSpecification currIndexSpec = indicesIter.next();
              indexNames.add(currIndexSpec.getName());
            }
          } else {
            // With no spec bytes, indexNames stays empty, so only the split policy and column
            // family checks decide whether a task is submitted.
            LOG.error("Old index spec bytes should not have been null for table "
                + tableNameAsString);
          }
  
          // Check whether the HIndex meta data had been dropped in previous tool run
          if (!isDataAlreadyBuilt(indexedTableDesc, indexNames, admin)) {
            // The task gets the shared admin only to reach its connection; it opens and closes its
            // own Admin for the descriptor change.
            Callable<Integer> tiTask =
                new TableIndexerTask(conf, tableName, indexNames, admin);
            taskStatusMap.put(tableName, pool.submit(tiTask));
          } else {
            LOG.info("Skipping data rollback via TableIndexer for the indices "
                + indexNames + " of table" + tableName.getNameAsString()
                + " as the H-Indices are in already dropped. Possibly data "
                + "has already been rolled back by some previous tool run.");
          }
        }
  
        // Blocks until every submitted task has finished; failures from earlier steps already held
        // in returnValue are kept.
        returnValue = checkAndLogAllJobCompletionStatus(returnValue, buildStatusMap, taskStatusMap);
        // All futures have completed by now, so shutdown only releases the idle pool threads.
        pool.shutdown();
        System.setSecurityManager(securityManager);
  
        // drop index meta table
        returnValue = dropHIndexMetaTable(returnValue, admin);
  
        printAllJobCompletionStatus(buildStatusMap);
        // At this point returnValue is 0 or 1, since the -1 path returned earlier and every
        // failure path sets 1.
        if (returnValue == 1) {
          LOG.warn("Data rollback for all tables completed with errors. "
              + "Please re-run the tool after fixing the problems.");
        } else {
          LOG.info("Data rollback for all tables completed successfully. "
              + "Shutting down tool!");
        }
      }
    } catch (IOException ex) {
      LOG.error("Failed to create connection/admin due to exception ", ex);
      returnValue = 1;
    }

    LOG.info("EXIT CODE: " + returnValue);
    return returnValue;
  }

  public static void main(String[] args) throws Exception {
    // The process exit status is the value returned by run, so scripts can tell success, failure
    // and the restart-needed case apart.
    System.exit(ToolRunner.run(new HIndexDataRollbackTool(), args));
  }
}
