/*
 * Carries the settings of one backup or recovery task between callers as a mutable bean with a
 * getter and setter per field. No setter checks or converts its argument. References are stored
 * and returned as they are, so a caller that changes a list or map after setting it changes the
 * task too. Fields start as null or false until they are set.
 */
package com.huawei.hadoop.hbase.tools.backup;

import com.huawei.hadoop.hbase.tools.TaskType;

import java.util.List;
import java.util.Map;

/**
 * One backup or recovery task handed to an HBaseBackupInterface implementation: its name, source
 * and target paths, tables, namespace mapping and type. The backup path is the caller's own
 * path bean, kept as an Object.
 */
public class TaskInfo {
    private String backupName;
    private String sourcePath;
    private String targetPath;
    private String relativePath;
    /**
     * The getter returns this same list instance, not a copy.
     */
    private List<String> tableList;
    /**
     * Stored and returned by reference, like the table list.
     */
    private Map<String, String> namespaceMap;
    private TaskType taskType;
    /**
     * Defaults to false when setFileRecovery is never called.
     */
    private boolean fileRecovery;
    /**
     * Defaults to false when setCopyACL is never called.
     */
    private boolean copyACL;
    /**
     * Typed as Object, so readers must cast it back to the caller's own path type.
     */
    private Object backupPath;

    public String getBackupName() {
        return backupName;
    }

    public void setBackupName(String backupName) {
        this.backupName = backupName;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public List<String> getTableList() {
        return tableList;
    }

    public void setTableList(List<String> tableList) {
        this.tableList = tableList;
    }

    public Map<String, String> getNamespaceMap() {
        return namespaceMap;
    }

    public void setNamespaceMap(Map<String, String> namespaceMap) {
        this.namespaceMap = namespaceMap;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public boolean isFileRecovery() {
        return fileRecovery;
    }

    public void setFileRecovery(boolean fileRecovery) {
        this.fileRecovery = fileRecovery;
    }

    public boolean isCopyACL() {
        return copyACL;
    }

    public void setCopyACL(boolean copyACL) {
        this.copyACL = copyACL;
    }

    public Object getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(Object backupPath) {
        this.backupPath = backupPath;
    }
}
