/*
 * Holds the map progress, reduce progress and job state of one MapReduce job. updateMRTask copies
 * all three from a JobStatus, and the two state checks classify the job from the stored state.
 */
package com.huawei.hadoop.hbase.backup.task;

import org.apache.hadoop.mapreduce.JobStatus;

/**
 * MapReduce Task definition
 *
 */
public class MRTask {
  private float mapProcess;
  private float reduceProcess;
  private JobStatus.State state;

  public MRTask(float mapProcess, float reduceProcess, JobStatus.State state){
    this.mapProcess = mapProcess;
    this.reduceProcess = reduceProcess;
    this.state = state;
  }

  /**
   * A null job leaves all three values unchanged.
   */
  public void updateMRTask(JobStatus job) {
    if (null != job) {
      this.mapProcess = job.getMapProgress();
      this.reduceProcess = job.getReduceProgress();
      this.state = job.getState();
    }
  }

  public boolean isFinished() {
    // Any state other than RUNNING or PREP counts as finished, including a null state.
    return !(state == JobStatus.State.RUNNING || state == JobStatus.State.PREP);
  }

  public boolean isFailedOrKilled() {
    return state == JobStatus.State.FAILED || state == JobStatus.State.KILLED;
  }

  public float getMapProcess(){
    return this.mapProcess;
  }

  public float getReduceProcess(){
    return this.reduceProcess;
  }

  public JobStatus.State getState(){
    return this.state;
  }

  public void setStatus(JobStatus.State state){
    this.state = state;
  }

  @Override
  public String toString() {
    // Values are joined without separators, e.g. RUNNING, 0.5 and 1.0 give "RUNNING0.51.0".
    return String.valueOf(this.state) + this.mapProcess + this.reduceProcess;
  }
}
