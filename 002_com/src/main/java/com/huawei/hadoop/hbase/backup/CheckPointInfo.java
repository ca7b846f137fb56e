/*
 * An immutable value object: the three fields are set once in the constructor and returned as
 * given, with no checks for null or on how the two checkpoints relate.
 */
package com.huawei.hadoop.hbase.backup;

import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPath;

/**
 * A backup path with the last and the current checkpoint of one backup run.
 */
public class CheckPointInfo {
    private final BackupPath backupPath;

    private final String lastCheckPoint;

    private final String curCheckPoint;

    public CheckPointInfo(BackupPath backupPath, String lastCheckPoint, String curCheckPoint) {
        this.backupPath = backupPath;
        this.lastCheckPoint = lastCheckPoint;
        this.curCheckPoint = curCheckPoint;
    }

    public BackupPath getBackupPath() {
        return backupPath;
    }

    public String getLastCheckPoint() {
        return lastCheckPoint;
    }

    public String getCurCheckPoint() {
        return curCheckPoint;
    }
}
