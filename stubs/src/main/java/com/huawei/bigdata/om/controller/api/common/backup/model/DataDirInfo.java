package com.huawei.bigdata.om.controller.api.common.backup.model;

/**
 * Stand-in for the management platform's backup data item (the platform is not rebuilt).
 */
public class DataDirInfo {
    private String name;
    private boolean leaf;
    private boolean snapshotEnable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isSnapshotEnable() {
        return snapshotEnable;
    }

    public void setSnapshotEnable(boolean snapshotEnable) {
        this.snapshotEnable = snapshotEnable;
    }

    @Override
    public String toString() {
        return name;
    }
}
