/*
 * States a task passes through, in declared order; toString returns each state's given text, not
 * the constant name, and LOADHFILE's text keeps a capital H and F.
 */
package com.huawei.hadoop.hbase.backup.statusHandle;

/**
 * The status of task definition
 *
 */
public enum TaskStatus {
  START("start"), 
  SUBMITMR("submitmr"), 
  MRRUNNING("mrrunning"), 
  MRDONE("mrdone"), 
  LOADHFILE("loadHFile");
  
  private String taskStatus;

  TaskStatus(String ts) {
    this.taskStatus = ts;
  }
  
  public static boolean needKillMRJobForStopTask(TaskStatus state) {
    // Only these two states can have a submitted job that is not yet finished, so only they need
    // it killed when a task is stopped.
    return state == MRRUNNING || state == SUBMITMR;
  }

  @Override
  public String toString() {
    return this.taskStatus;
  }
}
