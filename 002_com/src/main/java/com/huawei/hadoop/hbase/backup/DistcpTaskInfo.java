/*
 * Pairs one recovery task with a cluster id, a table name and a configuration; the names and paths
 * are not copied but read from the task on every call.
 */
package com.huawei.hadoop.hbase.backup;

import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPath;
import com.huawei.hadoop.hbase.tools.backup.TaskInfo;

import org.apache.hadoop.conf.Configuration;

/**
 * One table's copy of a recovery task: the cluster, the task's names and paths, and the table.
 */
public class DistcpTaskInfo {
    private final int clusterId;

    private final TaskInfo task;

    private final String tableName;

    private final Configuration conf;

    public DistcpTaskInfo(int clusterId, TaskInfo task, String tableName, Configuration conf) {
        this.clusterId = clusterId;
        this.task = task;
        this.tableName = tableName;
        this.conf = conf;
    }

    public int getClusterId() {
        return clusterId;
    }

    public String getBackupName() {
        return task.getBackupName();
    }

    public String getRelativePath() {
        return task.getRelativePath();
    }

    /**
     * The task's source path, under a shorter name.
     */
    public String getSrcPath() {
        return task.getSourcePath();
    }

    public BackupPath getPath() {
        // Cast to the BackupPath model; a task holding another kind of path throws
        // ClassCastException here.
        return (BackupPath) task.getBackupPath();
    }

    public String getTableName() {
        return tableName;
    }

    public Configuration getConf() {
        return conf;
    }
}
