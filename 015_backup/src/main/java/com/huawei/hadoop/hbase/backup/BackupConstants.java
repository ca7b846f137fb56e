/*
 * Holds shared constants for the backup code: key names, default directories, name patterns,
 * separators, and retry and timing values. BackupUtil and BackupWorker read several of them, such
 * as the name separators, the retry limit and the sleep interval.
 */
package com.huawei.hadoop.hbase.backup;

public class BackupConstants {
	
	public final static String ZOOKEEPER_BACKUP_BASE_ZNODE = "zookeeper.huawei.backup.basenode";
	
	public final static String ZOOKEEPER_BACKUP_PARENT = "zookeeper.huawei.backup.parent";
	
	public final static String DEFAULT_ZOOKEEPER_BACKUP_PARENT = "hwbackup";
	
	public final static String ZOOKEEPER_BACKUP_LOCK =
			"hbase.huawei.backup.zk.lock";	
	
	public final static String ZOOKEEPER_BACKUP_TASK = 
			"hbase.huawei.backup.zk.task";
	
	public final static String ZOOKEEPER_BACKUP_RECORD = 
			"hbase.huawei.backup.zk.record";
	
	public final static String ZOOKEEPER_BACKUP_TIMESTAMP = 
			"hbase.huawei.backup.zk.timestamp";
	
	public final static String ZOOKEEPER_BACKUP_STOP = 
            "hbase.huawei.backup.zk.stop";
	
	public final static String ZOOKEEPER_BACKUP_STOP_LOCK = 
            "hbase.huawei.backup.zk.stoplock";
	
	public final static String ZOOKEEPER_BACKUP_STATE = 
			"hbase.huawei.backup.zk.state";
	
	public final static String ZOOKEEPER_BACKUP_OUTPUT =
	        "hbase.huawei.backup.zk.output";
	
	public final static String ZOOKEEPER_BACKUP_TBL_CREATED_TIME = 
			"hbase.huawei.backup.zk.tablecreatedtime";
	
	public final static String ZOOKEEPER_BACKUP_MR_WORK_DIR = 
	        "hbase.huawei.backup.zk.mrworkdir";
	
	public final static String ZOOKEEPER_BACKUP_LAST_TASK = 
			"hbase.huawei.backup.last.task";
	
	/**
	 * "hbase.rootdir" is HBase's standard key for the root directory of the cluster.
	 */
	public final static String HBASE_ROOT_DIR_NAME = 
			"hbase.rootdir";
	
	public final static String HBASE_ROOT_DIR_DEFAULT = 
			"hdfs://hacluster/hbase";
	
	public final static String HBASE_BACKUP_ROOT_DIR_NAME = 
	        "hbase.huawei.backup.output";
	
	public final static String HBASE_BACKUP_DEFAULT_ROOT_DIR = 
	        "/user/hbase/hbaseBackup";
	
	public final static String HBASE_MULTI_BACKUP_ROOT_DIR_NAME = 
	        "hbase.huawei.multi.backup.output";
	
	public final static String HBASE_MULTI_BACKUP_DEFAULT_ROOT_DIR = 
	        "/user/hbase/hbaseMultiBackup";
	
	public final static String HBASE_RESTORE_ROOT_DIR_NAME =
	        "hbase.huawei.restore.output";
	
	public final static String HBASE_RESTORE_DEFAULT_DIR = 
	        "/user/hbase/hbaseRestore";
	
	/**
	 * The key name is read together with HBASE_BACUP_DEFAULT_LIST_LIMIT_NUM below, which supplies
	 * 5 when the key is not set.
	 */
	public final static String HBASE_BACUP_LIST_LIMIT_NUM =
            "hbase.backup.list.limit";
	
	public final static String HBASE_RESTORE_TIMESTAMP = 
	        "hbase.restore.ts";
	
	public final static String HBASE_BACKUP_EXCLUDE_TBL = 
			"hbase.huawei.backup.exclude.tbl";
	
	/**
	 * The value is a single table name, while HBASE_DEFAULT_CREATE_TBL_VALUE holds two names
	 * joined by DELIMITER.
	 */
	public final static String DEFAULT_HBASE_BACKUP_EXCLUDE_TBL =
			"HBASE_SYSTEM";
	
	public final static String HBASE_DEFAULT_CREATED_TBL_NAME = 
			"hbase.huawei.default.created.tbl";
	
	public final static String HBASE_DEFAULT_CREATE_TBL_VALUE =
	        "HBASE_SYSTEM,_acl_";
	
	public final static int HBASE_BACUP_DEFAULT_LIST_LIMIT_NUM = 5;
	
	/**
	 * A valid backup label is "full" or "inc", an underscore, 14 digits, an underscore, and 14
	 * more digits. BackupUtil.joinBackupName builds names in this shape from two getCSTTime
	 * strings.
	 */
	public final static String LABEL_FORMAT = 
			"^(full|inc)_\\d{14}_\\d{14}$";
	
	/**
	 * With Pattern.matches the whole name must fit, so ".tableinfo." followed only by digits (or
	 * nothing) matches, and ".tableinfo" without the dot does not.
	 */
	public final static String HBASE_TABLE_INFO_FORMAT = 
			"^\\.tableinfo\\.\\d*";
	
	public final static String TABLEINFO_FILE_PREFIX = 
			".tableinfo";
	
	public final static String TABLEINFO_DIR = 
	        ".tabledesc";
	
	public final static String HBASE_IMPORT_PARTITION = 
	        "restore_partitions_";
	
	public final static String HBASE_ACL_TABLE_NAME = 
	        "_acl_";
	
	/**
	 * Separates the mode, start time and end time in names built by BackupUtil.joinBackupName.
	 */
	public final static char NAME_JOIN_SYMBOL =
			'_';
	
	public final static int ZOOKEEPR_EXCEPTION_RESULT =
			-1;
	
	public final static String DEFAULT_JOB_ID =
			"HBASE_DEFAULT_JOB_ID";
	
	/**
	 * BackupWorker stops once this many exceptions occur in a row, because a successful loop
	 * resets its counter.
	 */
	public final static int CLIENT_RETRY_TIME = 10;
	
	/**
	 * BackupWorker waits this many milliseconds (20 seconds) between polls only while a MapReduce
	 * step is submitted or running.
	 */
	public final static long THREAD_SLEEP_TIME = 20000L;
	
	/**
	 * Long.MIN_VALUE is negative, so it can never equal a timestamp that EndTimeStampPair or
	 * TimeStampPair accepts, since both reject negatives.
	 */
	public final static long INVALID_TIME_STAMP = Long.MIN_VALUE;
	
	public final static int STOP_INDICATE_FALSE = 0;
	
	public final static int STOP_INDICATE_TRUE = 1;
	
	/**
	 * getListContext joins list items with this comma, e.g. ["a","b"] becomes "a,b".
	 */
	public final static String DELIMITER = ",";
	
	public final static String ZOOKEEPER_BACKUP_TRANSFER =
	        "hbase.huawei.zk.bk.transfer";
	
	public final static String ZOOKEEPER_BACKUP_TRANSFER_LOCK =
	        "hbase.huawei.zk.bk.transfer.lock";
	
	public final static String ZOOKEEPER_BACKUP_TRANSFER_RESULT =
	        "hbase.huawei.zk.bk.transfer.result";
	
	public final static String ZOOKEEPER_LAST_SUCCESS_BACKUP_TRANSFER = 
	        "hbase.huawei.zk.bk.last.success.transfer";
	
	public final static String TRANSFER_BACKUP_CLASS =
            "hbase.huawei.transfer.backup.class";
	
	public final static String TRANSFER_BACKUP_SLEEP_TIME = 
			"hbase.huawei.transfer.backup.thread.sleep.time";
	
	public final static long DEFAULT_TRANSFER_BACKUP_SLEEP_TIME =
			10000L;
	
	public final static String DEFAULT_NAME_SPACE =
	        "default";
	
	/**
	 * Placed between namespace and table in names such as "ns:t" built by
	 * BackupUtil.getTableNamesFromStorePath.
	 */
	public final static char NAME_SPACE_SEPARATOR =
			':';
}
