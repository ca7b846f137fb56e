package com.huawei.hadoop.hbase.backup;

import java.util.List;

/**
 * What HBaseBackupPlugin writes into a "backup.info" file: where it goes, the last checkpoint, the
 * tables of this backup and the tables already there.
 */
public class BackupInfo {
    private final String backupInfoPath;

    private final String lastCheckPoint;

    private final List<String> tables;

    private final List<String> existedTables;

    public BackupInfo(String backupInfoPath, String lastCheckPoint, List<String> tables, List<String> existedTables) {
        this.backupInfoPath = backupInfoPath;
        this.lastCheckPoint = lastCheckPoint;
        this.tables = tables;
        this.existedTables = existedTables;
    }

    public String getBackupInfoPath() {
        return backupInfoPath;
    }

    public String getLastCheckPoint() {
        return lastCheckPoint;
    }

    public List<String> getTables() {
        return tables;
    }

    public List<String> getExistedTables() {
        return existedTables;
    }
}
