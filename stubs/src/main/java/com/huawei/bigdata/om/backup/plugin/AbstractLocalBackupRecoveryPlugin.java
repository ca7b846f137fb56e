package com.huawei.bigdata.om.backup.plugin;

/**
 * Stand-in for the management platform's base class of plug-ins that back up to the local disk
 * (the platform is not rebuilt). The host marks whether the recovery task itself is running
 * (true) or only being checked before it starts (false).
 */
public abstract class AbstractLocalBackupRecoveryPlugin extends AbstractBackupRecoveryPlugin {
    private boolean taskRunning;

    public boolean isTaskRunning() {
        return taskRunning;
    }

    public void setTaskRunning(boolean taskRunning) {
        this.taskRunning = taskRunning;
    }
}
