/*
 * Declares nineteen backup operations, named for snapshots, full and incremental backup steps,
 * restore, remote copy, progress, cleanup and listing. Eleven return HBaseBackupResult, four
 * return lists of strings, the two removeSnapshots overloads return boolean, getClusterState
 * returns a String, and getBackupList returns nothing. Every method declares IOException, and
 * every method except getBackupList takes a Hadoop Configuration.
 */
package com.huawei.hadoop.hbase.tools.backup;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * HBase 备份接口类
 *
 */
public interface HBaseBackupInterface {
	
	public HBaseBackupResult createsnapshot(int taskId, String backupName,
			List<String> tableList, Configuration conf) throws IOException;
	
	public HBaseBackupResult incBackup(String snapshotName, String lastSnapshotName,
      List<String> hdfsLogList, Configuration conf) throws IOException;
	public HBaseBackupResult restore(
			String rootDir, Path regionPath,
			List<String> tableList,
			Configuration conf) throws IOException;
	
	public HBaseBackupResult remoteCopy(int taskId, TaskInfo filesPart,
			Configuration conf, boolean isfull) throws IOException;

	public HBaseBackupResult cleanup(int taskId, String tmpBackupName, Configuration configuration) throws IOException;
	
	public HBaseBackupResult stopTask(String backupName, Configuration conf)
			throws IOException;

  public List<String> listTables(Configuration conf, String ns, boolean isTaskSync, String snapshotName)
      throws IOException;
	
	/**
	 * getProgress, getCheckPoint and getBackupTableList take their path argument as Object, so
	 * each implementation decides which type it accepts and must cast it.
	 */
	public HBaseBackupResult getProgress(int taskId, String tmpBackupName, boolean isFull,
			Configuration conf, Object backupPath) throws IOException;
	
	/**
	 * This overload takes a single snapshot name and the one below takes a list; both report their
	 * outcome only as a boolean.
	 */
	public boolean removeSnapshots(int taskId,
			String tmpBackupName, List<String> filteredBackupList,
			Configuration conf) throws IOException;
	
	public boolean removeSnapshots(int taskId,List<String> tmpBackupNameList,
		List<String> filteredBackupList,
			Configuration conf) throws IOException;
	
	public HBaseBackupResult preFullBackup(String tmpBackupName,
			List<String> tablesList,
			Configuration conf) throws IOException;
	
	public HBaseBackupResult preIncBackup(String snapshotName, String lastSnapshotName,
      List<String> tablesList, Configuration conf) throws IOException;
	
	public HBaseBackupResult postBackup(String tmpBackupName,
			Configuration conf) throws IOException;
	
	public List<String> getCheckPoint(int taskId, 
			Object localPath,
			Configuration conf) throws IOException;
	
	public List<String> getBackupTableList(int taskId, Object localPath, String localSnapshotName,
			Configuration conf) throws IOException;

  public HBaseBackupResult restoreSnapshot(String regionPath, List<String> regionList,
      Configuration conf) throws IOException;

	/**
	 * Because the return type is void, the only way for the backups found to reach the caller is
	 * by adding them to the supplied backupList.
	 */
	public void getBackupList(String backupName, String localPath, String schema,
			List<String> backupList) throws IOException;
	
	public String getClusterState(Configuration conf)
			throws IOException;

    public List<String> getSecIndexTableList(List<String> tableList,Configuration configuration) throws IOException;
}
