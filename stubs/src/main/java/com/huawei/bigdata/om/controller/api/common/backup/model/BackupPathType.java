package com.huawei.bigdata.om.controller.api.common.backup.model;

/**
 * Stand-in for the management platform's backup path types (the platform is not rebuilt).
 */
public enum BackupPathType {
    DISTCP, LOCAL_DIR, LOCAL_HDFS, OBS;

    public String getValue() {
        return name();
    }
}
