package com.huawei.bigdata.om.controller.api.common.backup.model;

/**
 * Stand-in for the management platform's recovery types (the platform is not rebuilt).
 */
public enum RecoveryType {
    FILE_RECOVERY, SNAPSHOT_RECOVERY
}
