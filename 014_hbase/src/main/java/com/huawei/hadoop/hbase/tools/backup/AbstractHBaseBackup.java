/*
 * Supplies a do-nothing implementation of HBaseBackupInterface: every method that returns an
 * object yields null, both removeSnapshots overloads yield false, and getBackupList leaves its
 * list untouched. No state is held and no call order is required, so a subclass can override only
 * the operations it supports and inherit these defaults for the rest.
 */
package com.huawei.hadoop.hbase.tools.backup;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * The class is concrete and has no fields, so it can be instantiated directly, and callers of any
 * inherited method must be ready for a null or false result.
 */
public class AbstractHBaseBackup implements HBaseBackupInterface {

	@Override
	public HBaseBackupResult createsnapshot(int taskId, String tmpBackupName,
			List<String> tableList, Configuration conf) throws IOException {
		// This null, like the one from every other object-returning method here, carries no error
		// detail, and none of these defaults actually throws IOException.
		return null;
	}

	@Override
	public HBaseBackupResult incBackup(String snapshotName,
			String lastSnapshotName, List<String> tableList, Configuration conf)
			throws IOException {
		return null;
	}

	@Override
	public HBaseBackupResult restore(String snapshotName, Path dataPath,
			List<String> tableList, Configuration conf) throws IOException {
	    return null;
	}

	@Override
	public HBaseBackupResult remoteCopy(int taskId,
			TaskInfo task, Configuration conf, boolean isFull)
			throws IOException {
	    return null;
	}

	@Override
    public HBaseBackupResult cleanup(int taskId, String tmpBackupName, Configuration conf) throws IOException {
	    return null;
    }

	@Override
    public HBaseBackupResult stopTask(String tmpBackupName, Configuration conf) throws IOException {
	    return null;
    }

	@Override
    public List<String> listTables(Configuration conf, String tableNamespace, boolean isTaskSync, String snapshotName)
        throws IOException
    {
	    return null;
    }

	@Override
	public HBaseBackupResult getProgress(int taskId, String tmpBackupName, boolean isFull, Configuration conf,
        Object localPath)
			throws IOException {
	    return null;
	}

	@Override
	public boolean removeSnapshots(int taskId, String snapshotName, List<String> tableList,
			Configuration conf) throws IOException {
	    // False is returned whatever snapshot name and table list are passed, and the list
	    // overload below behaves the same way.
	    return false;
	}

    @Override
	public boolean removeSnapshots(int taskId, List<String> snapshotNameList,
			List<String> tableList, Configuration conf) throws IOException {
	    return false;
	}

	@Override
	public HBaseBackupResult preFullBackup(String tmpBackupName, List<String> tablesList, Configuration conf)
			throws IOException {
	    return null;
	}

	@Override
	public HBaseBackupResult preIncBackup(String snapshotName, String lastSnapshotName, List<String> tablesList,
			Configuration conf) throws IOException {
	    return null;
	}

	@Override
	public HBaseBackupResult postBackup(String tmpBackupName, Configuration conf) throws IOException {
	    return null;
	}

	/**
	 * The result is null rather than an empty list, so a caller that iterates it without a null
	 * check gets a NullPointerException; listTables, getBackupTableList and getSecIndexTableList
	 * behave the same way.
	 */
	@Override
	public List<String> getCheckPoint(int taskId, Object localPath, Configuration conf) throws IOException {
	    return null;
	}

	@Override
	public List<String> getBackupTableList(int taskId, Object localPath, String localSnapshotName, Configuration conf)
			throws IOException {
	    return null;
	}

    @Override
    public HBaseBackupResult restoreSnapshot(String restoreName, List<String> hdfsLogList, Configuration conf)
        throws IOException {
        return null;
    }

	/**
	 * The empty body leaves backupList exactly as the caller passed it, so a list that arrives
	 * empty stays empty.
	 */
	@Override
	public void getBackupList(String localPath, String schema,
			String defaultSnapshotName, List<String> backupList)
			throws IOException {
	}

	@Override
	public String getClusterState(Configuration conf) throws IOException {
	    return null;
	}

    @Override
    public List<String> getSecIndexTableList(List<String> tableList, Configuration conf) throws IOException
    {
        return null;
    }
}
