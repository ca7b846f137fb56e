package com.huawei.hadoop.hbase.backup.statushandle;

/**
 * TaskStatus is used to describe task status
 *
*/

public enum TaskStatus {
    /**
     * The handlers advance through these states in declaration order: START, SUBMITMR, MRRUNNING,
     * MRDONE, LOADHFILE. BACKUP tasks stop after MRDONE.
     */
    START("start"),
    SUBMITMR("submitmr"),
    MRRUNNING("mrrunning"),
    MRDONE("mrdone"),
    LOADHFILE("loadHFile");

    private String taskStatus;

    /**
     * @param ts Task states
    */
    TaskStatus(String ts) {
        taskStatus = ts;
    }

    /**
     * Analyzes whether the task can perform the kill MR job based on the task state
     *
     * @param state Task State
     * @return When the task state is MRRUNNING or SUBMITMR, True will be returned.
    */
    public static boolean needKillMRJobForStopTask(TaskStatus state) {
        // Only these two states can have a submitted or running MR job to kill.
        if (state == TaskStatus.MRRUNNING || state == TaskStatus.SUBMITMR) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        // Returns the stored label, such as "loadHFile", not name(). valueOf(toString()) therefore
        // does not round-trip.
        return taskStatus;
    }
}
