package com.huawei.hadoop.hbase.backup.task;

import com.huawei.hadoop.hbase.backup.TimeStampPair;

/**
 * Task information.
 */
public interface Task {
  /**
   * Get the backup mode
   *
   * @return
   */
  public TaskMode getMode();

  /**
   * Get the task type
   *
   * @return
   */
  public TaskType getTaskType();

  /**
   * Get the task node name
   *
   * @return
   */
  public String getTaskNodeName();

  /**
   * Get the task node byte array value
   *
   * @return
   */
  public byte[] getTaskNodeBytesValue();

  /**
   * Get the MR task name
   *
   * @return
   */
  public String getMRTaskName();

  /**
   * Get the MR task
   *
   * @return
   */
  public MRTask getMRTask();

  /**
   * Get the task ID
   *
   * @return
   */
  public String getId();

  /**
   * Set the task ID
   *
   * @param id
   */
  public void setId(String id);

  /**
   * Get the backup input directory
   *
   * @return
   */
  public String getInput();

  /**
   * Get output directory
   *
   * @return
   */
  public String getOutput();

  /**
   * Get the table name for task
   *
   * @return
   */
  public String getTableName();

  /**
   * Get the time stamp pair
   *
   * @return
   */
  public TimeStampPair getTimeStampPair();

  /**
   * Get the table created time for current task
   *
   * @return
   */
  public long getTableCreatedTime();
}
