package com.huawei.hadoop.hbase.hindex.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.hindex.client.HIndexAdmin;
import org.apache.hadoop.hbase.hindex.client.impl.HIndexClient;
import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.common.TableIndices;
import org.apache.hadoop.hbase.hindex.mapreduce.TableIndexer;
import org.apache.hadoop.hbase.hindex.server.builder.HIndexUtils;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexManager;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Migrates the index data of the tables carrying an INDEX_SPEC attribute: the
 * indices are added to each user table and the index data is then either
 * loaded from the old index table via LoadIncremental or built via
 * TableIndexer.
 */
public class HIndexDataMigrationTool extends Configured implements Tool {
	
	private static final Log LOG = LogFactory.getLog(HIndexDataMigrationTool.class);
	
	/* Below keys are the parameters passed to TableIndexer */
	static final String TABLENAME_TO_INDEX = "tablename.to.index";
	/**
	 * These keys are passed to TableIndexer as tool arguments built from a parameter map.
	 */
	static final String INDEXNAMES_TO_BUILD = "indexnames.to.build";
	
	/**
	 * This method tells if the input table has the IDX_COL_FAMILY defined in
	 * it or not to determine if we should simply load the data from index
	 * table to the index regions or by running a MR TableIndexer job for the
	 * same.
	 */
	boolean hasIndexColumnFamily(HTableDescriptor indexedTableDesc) {
		String tableNamesAsString = indexedTableDesc.getTableName().getNameAsString();
		// Returns true only when the index family is not "d" and the table already has
		// IDX_COL_FAMILY. Every other case returns false, which keeps the table on the
		// LoadIncremental path.
		if ("d".equals(HIndexUtils.getIndexColumnFamily(indexedTableDesc))) {
			// Index CF has already been added while adding indices.
			LOG.info("Index data will be loaded via LoadIncremental for the table "
			        + tableNamesAsString + " as index family has already been added");
			return false;
		} else if (indexedTableDesc.hasFamily(ToolConstants.IDX_COL_FAMILY)) {
			// Index CF has not been added yet, but the table contains a CF
			// of the default index family name.
			LOG.info("Index data will be built via TableIndexer for the table "
			        + tableNamesAsString + " as the user table already has default index family "
			        + Bytes.toString(ToolConstants.IDX_COL_FAMILY));
			return true;
		} else {
			// Index CF has not been added yet and it doesn't contain the default
			// index CF, hence DELIMITED storage was used.
			LOG.info("Index data will be loaded via LoadIncremental for the table "
			        + tableNamesAsString + " as storage type is DELIMITED");
			return false;
		}
	}
	
	boolean hasPaddedIndexTable(TableName userTableName, Admin admin) throws IOException {
		TableName indexTableName = ToolCommonUtils.getIndexTableName(userTableName);
		if (admin.tableExists(indexTableName)) {
			HTableDescriptor idxTableDesc = admin.getTableDescriptor(indexTableName);
			if (null != idxTableDesc) {
				String storageType = idxTableDesc.getValue("INDEX_STORAGE_TYPE");
				if ("DELIMITED".equals(storageType)) {
					LOG.info("Index data will be loaded via LoadIncremental for the table "
					        + userTableName.getNameAsString() + " as storage type is DELIMITED");
					return false;
				} else {
					LOG.info("Index data will be built via TableIndexer for the table "
					        + userTableName.getNameAsString()
					        + " as storage type is PADDED or null");
					return true;
				}
			}
		}
		LOG.info("Index data will be built via TableIndexer for the table "
		        + userTableName.getNameAsString()
		        + " as corresponding index table doesn't exist");
		return true;
	}
	
	HashMap<TableName, Boolean> initAndGetBuildMap(
	        List<HTableDescriptor> indexedTableDescs, Admin admin) throws IOException {
		HashMap<TableName, Boolean> buildMap = new HashMap<TableName, Boolean>();
		for (HTableDescriptor indexedTableDesc : indexedTableDescs) {
			TableName userTableName = indexedTableDesc.getTableName();
			// hasPaddedIndexTable is called first and returns false only when the index table
			// exists and is DELIMITED. Because of the short-circuit, hasIndexColumnFamily is
			// consulted only for those tables, and a table goes to the load path only when both
			// checks return false.
			if (hasPaddedIndexTable(userTableName, admin)
			        || hasIndexColumnFamily(indexedTableDesc)) {
				// NOTE: For table X, the index data is built via
				// TableIndexer if the index table of X is not DELIMITED or
				// doesn't exist, or if X has the default index family.
				buildMap.put(userTableName, true);
			}
		}
		LOG.info("Index data needs to be built via TableIndexer " + "for the following tables: "
		        + buildMap.keySet());
		return buildMap;
	}
	
	HashMap<TableName, Boolean> initAndGetLoadMap(List<HTableDescriptor> indexedTableDescs,
	        HashMap<TableName, Boolean> buildMap) {
		// The initial capacity is the count of tables not in buildMap. For example, 10 indexed
		// tables with 4 to build gives 6. Every buildMap key comes from indexedTableDescs, so this
		// never goes below zero for distinct tables.
		HashMap<TableName, Boolean> loadMap = new HashMap<TableName, Boolean>(indexedTableDescs
		        .size()
		        - buildMap.size());
		for (HTableDescriptor indexedTableDesc : indexedTableDescs) {
			if (!buildMap.containsKey(indexedTableDesc.getTableName())) {
				// Simply add the table to loadMap if it is not already added
				// to the buildMap.
				loadMap.put(indexedTableDesc.getTableName(), true);
			}
		}
		LOG.info("Index data needs to be loaded via LoadIncremental "
		        + "for the following tables: " + loadMap.keySet());
		return loadMap;
	}
	
	private void updateDataBuildOrLoadMaps(TableName tableName,
	        HashMap<TableName, Boolean> buildMap, HashMap<TableName, Boolean> loadMap) {
		// Each table sits in at most one of the two maps, since loadMap holds exactly the tables
		// absent from buildMap. Only an existing entry is flipped to false; a table in neither map
		// is ignored. In both maps, false means failed, and the submit loops in run() skip it.
		if (buildMap.containsKey(tableName)) {
			buildMap.put(tableName, false);
			LOG.trace("Updating buildMap entry for table " + tableName.getNameAsString()
			        + " and setting value to false");
		} else if (loadMap.containsKey(tableName)) {
			loadMap.put(tableName, false);
			LOG.trace("Updating loadMap entry for table " + tableName.getNameAsString()
			        + " and setting value to false");
		}
	}
	
	private boolean addIndicesWithRetry(TableName tableName, TableIndices tableIndices,
	        HIndexAdmin indexAdmin) {
		String tableNameAsString = tableName.getNameAsString();
		boolean success = false;
		int retryCount = 0;
		while (true) {
			try {
				indexAdmin.addIndices(tableName, tableIndices);
				success = true;
				return success;
			} catch (IOException e) {
				// Check if reason for exception is DoNotRetryIOException,
				// in which case we would not retry and return immediately.
				// We are checking for the exception to be wrapped inside
				// other exceptions.
				boolean causedByDoNotRetrytIOException = false;
				Throwable currExp = e;
				while (currExp != null) {
					if (currExp instanceof DoNotRetryIOException) {
						causedByDoNotRetrytIOException = true;
						break;
					}
					currExp = currExp.getCause();
				}
				// e itself and its cause chain are searched; the first
				// DoNotRetryIOException found there ends the attempts at once.
				if (causedByDoNotRetrytIOException) {
					LOG.error("Skipping retries as we got a DoNotRetryIOException. "
					        + "Failed to add indices to the table " + tableNameAsString
					        + ", exception: ", e);
					return false;
				} else if (retryCount < 10) {
					LOG.warn("Retrying for the " + retryCount
					        + "th time as failed to add indices to the table " + tableNameAsString
					        + ", exception: ", e);
					retryCount++;
				} else {
					LOG.error("Retries exhausted.. Failed to add indices to the table "
					        + tableNameAsString + ", exception: ", e);
					return false;
				}
			}
		}
	}
	
	Boolean areIndicesAlreadyAdded(TableName tableName, ArrayList<String> indexNames,
	        HIndexAdmin indexAdmin) throws IOException {
		List<Pair<HIndexSpecification, HIndexManager.IndexState>> existingIndexMeta = indexAdmin
		        .listIndices(tableName);
		List<String> existingIndexNames = new ArrayList<String>(existingIndexMeta.size());
		for (Pair<HIndexSpecification, HIndexManager.IndexState> indexMeta : existingIndexMeta) {
			existingIndexNames.add(indexMeta.getFirst().getNameAsString());
		}
		// An empty indexNames list counts as already added.
		if (existingIndexNames.containsAll(indexNames)) {
			LOG.debug("Indices " + indexNames + " are already contained in "
			        + "index list for table " + tableName.getNameAsString() + ".");
			return true;
		} else {
			return false;
		}
	}
	
	boolean isDataAlreadyLoaded(TableName tableName, ArrayList<String> indexNames,
	        HIndexAdmin indexAdmin) throws IOException {
		List<Pair<HIndexSpecification, HIndexManager.IndexState>> existingIndexMeta = indexAdmin
		        .listIndices(tableName);
		HashMap<String, HIndexManager.IndexState> existingIndexNameStateMap = new HashMap<String, HIndexManager.IndexState>(
		        existingIndexMeta.size());
		for (Pair<HIndexSpecification, HIndexManager.IndexState> indexMeta : existingIndexMeta) {
			existingIndexNameStateMap.put(indexMeta.getFirst().getNameAsString(), indexMeta
			        .getSecond());
		}
		for (String indexName : indexNames) {
			// An index missing from listIndices maps to null, which is not ACTIVE, so this returns
			// false. An empty indexNames list returns true.
			if (!HIndexManager.IndexState.ACTIVE.equals(existingIndexNameStateMap.get(indexName))) {
				return false;
			}
		}
		return true;
	}
	
	static boolean loadDataFromIndexTable(TableName tableName, ArrayList<String> indexNames,
	        Configuration conf, HIndexAdmin indexAdmin) throws Exception {
		boolean success = true;
		String tableNameAsString = tableName.getNameAsString();
		TableName idxTableName = ToolCommonUtils.getIndexTableName(tableName);
		Path idxTableDir = CommonFSUtils.getTableDir(CommonFSUtils.getRootDir(conf), idxTableName);
		List<Path> idxRegionDirs = FSUtils.getRegionDirs(CommonFSUtils.getCurrentFileSystem(conf),
		        idxTableDir);
		// Every region directory is attempted even after one fails, so all failures show up in the
		// log. With no region directories, the loop is skipped and the indices are enabled
		// directly.
		for (Path idxRegionDir : idxRegionDirs) {
			// args: region dir, table name
			String[] loadIncrArgs = new String[] { idxRegionDir.toString(), tableNameAsString };
			int status = ToolRunner.run(conf, new LoadIncrementalHFiles(conf), loadIncrArgs);
			if (status == 0) {
				LOG.info("LoadIncremental completed for region " + idxRegionDir.getName()
				        + " of table " + tableNameAsString);
			} else {
				LOG.error("LoadIncremental failed for region " + idxRegionDir.getName()
				        + " of table " + tableNameAsString + ".");
				success = false;
			}
		}
		// Indices are enabled only if every region loaded with status 0. A failed table therefore
		// keeps its indices out of ACTIVE, and isDataAlreadyLoaded will let a later run try again.
		if (!success) {
			return success;
		} else {
			indexAdmin.enableIndices(tableName, indexNames);
			return true;
		}
	}
	
	/**
	 * Every load task shares the same conf and indexAdmin instance. The task returns 0 on success
	 * and 1 when any region load failed; exceptions from the load propagate through the future.
	 */
	private static class LoadIncrementalTask implements Callable<Integer> {
		private final TableName tableName;
		private final ArrayList<String> indexNames;
		private final Configuration conf;
		private final HIndexAdmin indexAdmin;
		
		public LoadIncrementalTask(TableName tableName, ArrayList<String> indexNames,
		        Configuration conf, HIndexAdmin indexAdmin) {
			this.tableName = tableName;
			this.indexNames = indexNames;
			this.conf = conf;
			this.indexAdmin = indexAdmin;
		}
		
		@Override
		public Integer call() throws Exception {
			String tableNameAsString = tableName.getNameAsString();
			LOG.info("Data migration via LoadIncremental started for indices " + indexNames
			        + " of the  table " + tableNameAsString);
			int status = 0;
			boolean success = false;
			success = loadDataFromIndexTable(tableName, indexNames, conf, indexAdmin);
			if (!success) {
				status = 1;
			}
			return status;
		}
	}
	
	private static class TableIndexerTask implements Callable<Integer> {
		private final TableName tableName;
		private final ArrayList<String> indexNames;
		// Local copy of the input configuration
		private final Configuration conf;
		
		public TableIndexerTask(Configuration conf, TableName tableName, ArrayList<String> indexNames) {
			// Each task works on its own copy, so the unset calls in the finally block never touch
			// the shared configuration that other tasks use.
			this.conf = new Configuration(conf);
			this.tableName = tableName;
			this.indexNames = indexNames;
		}
		
		@Override
		public Integer call() throws Exception {
			String tableNameAsString = tableName.getNameAsString();
			LOG.info("Data migration via TableIndexer started for indices " + indexNames
			        + " of the  table " + tableNameAsString);
			Map<String, String> tableIndexerParamMap = new HashMap<String, String>();
			tableIndexerParamMap.put(TABLENAME_TO_INDEX, tableNameAsString);
			String formattedBuildList = HIndexMigrationUtils.getFormattedBuildList(indexNames);
			tableIndexerParamMap.put(INDEXNAMES_TO_BUILD, formattedBuildList);
			String[] tableIndexerArgs = ToolCommonUtils.getArgsForToolRun(tableIndexerParamMap);
			int status = -1;
			try {
				status = ToolRunner.run(conf, new TableIndexer(), tableIndexerArgs);
			} catch (Exception e) {
				LOG.error("Data Migration via TableIndexer for indices " + indexNames
				        + " of the table " + tableNameAsString
				        + " encountered the following exception during data build: ", e);
				// Any exception thrown by the run is turned into a failure status here, so the
				// future completes normally instead of throwing an ExecutionException.
				status = 1;
			} finally {
				// Cleanup params from Configuration after the call.
				conf.unset(TABLENAME_TO_INDEX);
				conf.unset(INDEXNAMES_TO_BUILD);
			}
			if (status != 0) {
				LOG.error("Data Migration via Tableindexer failed for indices " + indexNames
				        + " of the table " + tableNameAsString);
				return status;
			}
			return status;
		}
	}
	
	/** Loop through all submitted jobs and checks the same. */
	private Pair<Boolean, Integer> areAllJobsDone(HashMap<TableName, Future<Integer>> taskStatusMap,
	        HashMap<TableName, Boolean> buildMap, HashMap<TableName, Boolean> loadMap) {
		Iterator<Map.Entry<TableName, Future<Integer>>> futureMapIter = taskStatusMap.entrySet()
		        .iterator();
		// This reflects failures seen in this pass only. The caller keeps any earlier failure
		// itself.
		int returnValue = 0;
		while (futureMapIter.hasNext()) {
			Map.Entry<TableName, Future<Integer>> currFuture = futureMapIter.next();
			TableName currTableName = currFuture.getKey();
			Future<Integer> currTableFuture = currFuture.getValue();
			String tableNameAsString = currTableName.getNameAsString();
			if (currTableFuture.isDone()) {
				// Finished futures are removed from the caller's map, so each later call inspects
				// only tasks still running. The map becomes empty once every task has ended.
				futureMapIter.remove();
				try {
					Integer status = currTableFuture.get();
					if (status == 0) {
						// Thread completed successfully, no need for any action.
						LOG.info("Data migration for table " + tableNameAsString
						        + " completed successfully.");
					} else {
						LOG.error("Data migration for table " + tableNameAsString
						        + " failed with status " + status);
						// Mark the table as failed in either buildMap or loadMap.
						updateDataBuildOrLoadMaps(currTableName, buildMap, loadMap);
						// Mark flag of main thread, to log at end, that
						// one or more threads failed.
						returnValue = 1;
					}
				} catch (InterruptedException e) {
					LOG.error("Data migration for table " + tableNameAsString
					        + " interrupted with exception ", e);
					// Mark the table as failed
					updateDataBuildOrLoadMaps(currTableName, buildMap, loadMap);
					// Mark flag of main thread, to log at end, that
					// one or more threads failed.
					returnValue = 1;
				} catch (ExecutionException e) {
					LOG.error("Data migration for table " + tableNameAsString
					        + " failed with exception ", e);
					// Mark the table as failed
					updateDataBuildOrLoadMaps(currTableName, buildMap, loadMap);
					// Mark flag of main thread, to log at end, that
					// one or more threads failed.
					returnValue = 1;
				}
				
			} else {
				LOG.trace("Data Migration for table " + tableNameAsString
				        + " is still running.");
			}
		}
		if (taskStatusMap.isEmpty()) {
			// Map is empty, meaning all threads have terminated, hence return flag which has
			// been set while iterating over the futures previously.
			return new Pair<Boolean, Integer>(true, returnValue);
		} else {
			// Some more threads haven't terminated yet.
			return new Pair<Boolean, Integer>(false, returnValue);
		}
	}
	
	// Return value set to 1 in case even single thread fails.
	private int checkAndLogAllJobsCompletionStatus(int statusCode,
	        HashMap<TableName, Boolean> buildMap, HashMap<TableName, Boolean> loadMap,
	        HashMap<TableName, Future<Integer>> taskStatusMap) {
		// Polls once per second until the map is empty. An empty map ends the loop on the first
		// pass. An interrupt only logs a warning and polling continues, so this returns only after
		// every submitted task has finished.
		while (true) {
			Pair<Boolean, Integer> jobStatus = areAllJobsDone(taskStatusMap, buildMap, loadMap);
			if (statusCode == 0) {
				// Only take over the status of this round if no failure was
				// recorded before, so that an earlier failure is retained.
				statusCode = jobStatus.getSecond();
			}
			if (jobStatus.getFirst()) {
				// All threads have finished their tasks.
				break;
			} else {
				// Some threads haven't terminated yet, waiting.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					LOG.warn("Main thread interrupted.");
				}
			}
		}
		LOG.info("All threads completed with status " + statusCode);
		return statusCode;
	}
	
	// Returns a status pair, first object being list of tables which were successfully migrated
	// and second list of table which failed.
	private Pair<List<String>, List<String>> getTableStatusPair(
	        HashMap<TableName, Boolean> buildMap, HashMap<TableName, Boolean> loadMap) {
		Pair<List<String>, List<String>> tableStatusList = new Pair<List<String>, List<String>>(
		        new ArrayList<String>(), new ArrayList<String>());
		Iterator<Map.Entry<TableName, Boolean>> buildMapIter = buildMap.entrySet().iterator();
		while (buildMapIter.hasNext()) {
			Map.Entry<TableName, Boolean> currEntry = buildMapIter.next();
			TableName currTableName = currEntry.getKey();
			// true means the table was never marked failed, which includes tables skipped because
			// their data was already present.
			if (currEntry.getValue()) {
				// Table where data migration was successful.
				tableStatusList.getFirst().add(currTableName.getNameAsString());
			} else {
				// Table where data migration failed.
				tableStatusList.getSecond().add(currTableName.getNameAsString());
			}
		}
		Iterator<Map.Entry<TableName, Boolean>> loadMapIter = loadMap.entrySet().iterator();
		while (loadMapIter.hasNext()) {
			Map.Entry<TableName, Boolean> currEntry = loadMapIter.next();
			TableName currTableName = currEntry.getKey();
			if (currEntry.getValue()) {
				// Table where data migration was successful.
				tableStatusList.getFirst().add(currTableName.getNameAsString());
			} else {
				// Table where data migration failed.
				tableStatusList.getSecond().add(currTableName.getNameAsString());
			}
		}
		return tableStatusList;
	}
	
	private void printAllJobCompletionStatus(HashMap<TableName, Boolean> buildMap,
	        HashMap<TableName, Boolean> loadMap) {
		Pair<List<String>, List<String>> tableStatusList = getTableStatusPair(buildMap, loadMap);
		List<String> successfulTableList = tableStatusList.getFirst();
		if (!successfulTableList.isEmpty()) {
			LOG.info("Data migration succeeded for following" + " tables " + successfulTableList);
		}
		List<String> failedTableList = tableStatusList.getSecond();
		if (!failedTableList.isEmpty()) {
			LOG.info("Data migration failed for following" + " tables " + failedTableList);
		}
	}
	
	private void printUsage(String errorMsg, int type) {
		if (errorMsg != null && errorMsg.length() > 0) {
			// A type of 0 logs an error and then prints usage. Any type other than 0 or 1, or a
			// null or empty message, prints usage only.
			if (type == 0) {
				LOG.error(errorMsg);
			} else if (type == 1) {
				// Warnings are only logged, without the usage text.
				LOG.warn(errorMsg);
				return;
			}
		}
		System.out.println("\nUsage:\nHIndexDataMigrationTool -Dthreadpool.size=5\n"
		        + "Below is one optional parameter:\n"
		        + "\t-Dthreadpool.size: number of threads to use while building data via "
		        + "TableIndexer.\n\tIf we do not pass this parameter/or pass an invalid value, "
		        + "default value 5 will be taken. (NOTE: Maximum permissible value is 100, any "
		        + "value above this will fall back to 100)\n");
	}
	
	public int run(String[] args) throws Exception {
		setConf(HBaseConfiguration.create(getConf()));
		Configuration conf = getConf();
		int returnValue = 0;
		int threadpoolSize = -1;
		try {
			// Any NumberFormatException falls back to 5 threads, and the message is logged as a
			// warning without printing the usage text.
			threadpoolSize = ToolCommonUtils.initThreadPoolSize(conf);
		} catch (NumberFormatException e) {
			threadpoolSize = 5;
			printUsage("Size of the threadpool is not set or proper, "
			        + "using default value " + threadpoolSize, 1);
		}
		
		// Create the admins to get the list of indexed tables and to add indices to them.
		try (Connection conn = ConnectionFactory.createConnection(conf);
		        Admin admin = conn.getAdmin();
		        HIndexAdmin indexAdmin = HIndexClient.newHIndexAdmin(admin)) {
			HTableDescriptor[] tableDescs = admin.listTables();
			List<HTableDescriptor> indexedTableDescs = ToolCommonUtils.filterIndexedTableDesc(
			        tableDescs, admin);
			HashMap<TableName, Boolean> buildMap = initAndGetBuildMap(indexedTableDescs, admin);
			HashMap<TableName, Boolean> loadMap = initAndGetLoadMap(indexedTableDescs, buildMap);
			HashMap<TableName, ArrayList<String>> tableIndexMap = new HashMap<TableName, ArrayList<String>>(
			        indexedTableDescs.size());
			
			for (HTableDescriptor indexedTableDesc : indexedTableDescs) {
				String tableNameAsString = indexedTableDesc.getNameAsString();
				TableName tableName = indexedTableDesc.getTableName();
				byte[] indexBytes = indexedTableDesc.getValue(ToolConstants.INDEX_SPEC_KEY);
				// A table with no spec bytes, or with bytes that fail to deserialize, is marked
				// failed here, before anything is submitted. Both submit loops then skip it.
				if (indexBytes != null) {
					TableIndices tableIndices = null;
					try {
						tableIndices = HIndexMigrationUtils.readFieldsForTI(indexBytes);
					} catch (Exception parseError) {
						LOG.error("Skipping data migration for table " + tableNameAsString
						        + " as failed to de-serialize the tableindices object for table."
						        + " Possibly INDEX_SPEC atttribute is corrupt or incompatible format.");
						updateDataBuildOrLoadMaps(tableName, buildMap, loadMap);
						returnValue = 1;
						continue;
					}
					LOG.info("Following indices are present in the old table descriptor "
					        + "for the table " + tableNameAsString + ": " + tableIndices);
					// Get the list of indices from table descriptor and map it
					// to the table name.
					ArrayList<String> indexNames = HIndexMigrationUtils.getIndexNameList(
					        tableIndices.getIndices());
					tableIndexMap.put(tableName, indexNames);
					// Check if the indices from this tableIndices object are
					// already present to determine if index add is required or not.
					ArrayList<String> currTableIndexNames = tableIndexMap.get(tableName);
					// On a re-run, the add is skipped when every index name is already listed for
					// the table, whatever state those indices are in.
					if (!areIndicesAlreadyAdded(tableName, currTableIndexNames, indexAdmin)) {
						// Add the indices to table.
						boolean success = addIndicesWithRetry(tableName, tableIndices, indexAdmin);
						if (!success) {
							LOG.error("Skipping data migration for the table " + tableNameAsString
							        + " as index add was not successful.");
							updateDataBuildOrLoadMaps(tableName, buildMap, loadMap);
							returnValue = 1;
							continue;
						} else {
							// Since indices were successfully added to this table,
							// we will retain this table for either data build or
							// data load.
							LOG.info("Successfully added the indices " + indexNames
							        + " to the table " + tableNameAsString + ".");
						}
					} else {
						LOG.info("Skipping add Indices for indices " + indexNames
						        + " for table" + tableNameAsString
						        + ", might have been already added by some previous tool run.");
					}
				} else {
					LOG.error("Expected non-null index spec bytes for table "
					        + tableNameAsString);
					updateDataBuildOrLoadMaps(tableName, buildMap, loadMap);
					returnValue = 1;
				}
			}
			// Create thread pool for the migration tasks.
			ExecutorService pool = Executors.newFixedThreadPool(threadpoolSize);
			try {
			HashMap<TableName, Future<Integer>> futureList = new HashMap<TableName, Future<Integer>>();
			
			// Perform data loading via LoadIncremental in the pooled
			// threads.
			Iterator<Map.Entry<TableName, Boolean>> loadMapIter = loadMap.entrySet().iterator();
			while (loadMapIter.hasNext()) {
				Map.Entry<TableName, Boolean> currTableEntry = loadMapIter.next();
				TableName tableName = currTableEntry.getKey();
				// Skip tables for which a previous step has already failed.
				if (currTableEntry.getValue()) {
					ArrayList<String> indexNames = tableIndexMap.get(tableName);
					if (!isDataAlreadyLoaded(tableName, indexNames, indexAdmin)) {
						Callable<Integer> loadTask = new LoadIncrementalTask(tableName,
						        indexNames, conf, indexAdmin);
						futureList.put(tableName, pool.submit(loadTask));
					} else {
						LOG.info("Skipping data migration via LoadIncremental for the indices "
						        + indexNames
						        + " of table "
						        + tableName.getNameAsString()
						        + " as the indices are in enabled state. Possibly data has "
						        + "already been migrated by some previous tool run.");
					}
				}
			}
			// Wait for all these jobs to finish.
			returnValue = checkAndLogAllJobsCompletionStatus(returnValue, buildMap, loadMap,
			        futureList);
			
			// Install TableIndexerSecurityManager while the TableIndexer jobs run.
			SecurityManager securityManager = System.getSecurityManager();
			System.setSecurityManager(new ToolCommonUtils.TableIndexerSecurityManager());
			try {
			
			// A fresh map is needed because the polling emptied the previous one and the build
			// futures are tracked separately.
			futureList = new HashMap<TableName, Future<Integer>>();
			
			// Now perform data building via TableIndexer in the pooled
			// threads.
			Iterator<Map.Entry<TableName, Boolean>> builMapIter = buildMap.entrySet().iterator();
			while (builMapIter.hasNext()) {
				Map.Entry<TableName, Boolean> currTableEntry = builMapIter.next();
				TableName tableName = currTableEntry.getKey();
				// Skip tables for which a previous step has already failed.
				if (currTableEntry.getValue()) {
					ArrayList<String> indexNames = tableIndexMap.get(tableName);
					// Tables whose indices are all ACTIVE are skipped and keep the value true, so
					// the final summary lists them as succeeded.
					if (!isDataAlreadyLoaded(tableName, indexNames, indexAdmin)) {
						Callable<Integer> indexerTask = new TableIndexerTask(conf, tableName,
						        indexNames);
						futureList.put(tableName, pool.submit(indexerTask));
					} else {
						LOG.info("Skipping data migration via TableIndexer for the indices "
						        + indexNames
						        + " of table "
						        + tableName.getNameAsString()
						        + " as the indices are in enabled state. Possibly data has "
						        + "already been migrated by some previous tool run.");
					}
				}
			}
			// Wait for all these jobs to finish.
			returnValue = checkAndLogAllJobsCompletionStatus(returnValue, buildMap, loadMap,
			        futureList);
			} finally {
				// Revert security manager of the JVM.
				System.setSecurityManager(securityManager);
			}
			printAllJobCompletionStatus(buildMap, loadMap);
			} finally {
				pool.shutdown();
			}
		}
		
		// returnValue is only ever 0 or 1, and it becomes 1 if any table failed at any step.
		if (returnValue == 1) {
			LOG.warn("Data migration for all tables completed with errors."
			        + " Please re-run the tool after fixing the problems.");
		} else {
			LOG.info("Data migration for all tables completed successfully." + " Shutting down tool!");
		}
		LOG.info("EXIT CODE: " + returnValue);
		return returnValue;
	}
	
	public static void main(String[] args) throws Exception {
		// The process exit code is run's return value, so 1 signals at least one failed table.
		System.exit(ToolRunner.run(new HIndexDataMigrationTool(), args));
	}
}
