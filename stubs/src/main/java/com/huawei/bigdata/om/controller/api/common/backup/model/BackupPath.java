package com.huawei.bigdata.om.controller.api.common.backup.model;

/**
 * Stand-in for the management platform's backup path bean (the platform is not rebuilt): where a
 * backup goes, its type (see BackupPathType) and, for a remote HDFS, its name service.
 */
public class BackupPath {
    private String path;
    private String pathType;
    private String remoteHdfsInstance;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPathType() {
        return pathType;
    }

    public void setPathType(String pathType) {
        this.pathType = pathType;
    }

    public String getRemoteHdfsInstance() {
        return remoteHdfsInstance;
    }

    public void setRemoteHdfsInstance(String remoteHdfsInstance) {
        this.remoteHdfsInstance = remoteHdfsInstance;
    }

    public BackupPath newCopy() {
        BackupPath copy = new BackupPath();
        copy.setPath(path);
        copy.setPathType(pathType);
        copy.setRemoteHdfsInstance(remoteHdfsInstance);
        return copy;
    }
}
