/*
 * Tallies sub tasks by state. The total is set directly, while each other count starts at zero and
 * grows by one per incr call. Nothing checks that the counts add up to the total, and there is no
 * reset, so each tally needs a new instance.
 */
package com.huawei.hadoop.hbase.backup.client;

/**
 * Counts the sub tasks of a backup or restore by their MapReduce state.
 */
public class TaskCounter {
    /**
     * The only count that is set rather than incremented.
     */
    private int totalTasks;
    private int successTasks;
    private int failedTasks;
    private int killedTasks;
    private int runningTasks;
    private int preparingTasks;
    private int unSubmittedTasks;

    public int getTotalTasks() {
        return totalTasks;
    }

    public void setTotalTasks(int totalTasks) {
        this.totalTasks = totalTasks;
    }

    public int getSuccessTasks() {
        return successTasks;
    }

    public void incrSuccessTasks() {
        successTasks++;
    }

    public int getFailedTasks() {
        return failedTasks;
    }

    public void incrFailedTasks() {
        failedTasks++;
    }

    public int getKilledTasks() {
        return killedTasks;
    }

    public void incrKilledTasks() {
        killedTasks++;
    }

    public int getRunningTasks() {
        return runningTasks;
    }

    public void incrRunningTasks() {
        runningTasks++;
    }

    public int getPreparingTasks() {
        return preparingTasks;
    }

    public void incrPreparingTasks() {
        preparingTasks++;
    }

    public int getUnSubmittedTasks() {
        return unSubmittedTasks;
    }

    public void incrUnSubmittedTasks() {
        unSubmittedTasks++;
    }
}
