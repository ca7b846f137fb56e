/*
 * Holds the parameters from which a backup or restore task is built; each constructor fills its
 * own subset of fields and leaves the rest null, and list and map arguments are kept by reference
 * rather than copied.
 */
package com.huawei.hadoop.hbase.backup.task;

import com.huawei.hadoop.hbase.backup.TimeStampPair;

import java.util.List;
import java.util.Map;

/**
 * Task information
 * used for build backup or restore task
 */
public class TaskInfo {

  private TaskMode mode;

  private TaskType type;

  //used for full backup
  private TimeStampPair tsPair;

  private List<String> tableNames;

  private Map<String, Long> tableAndCreatedTime; // table name and table created time

  private String output;

  private String input;

  //label used for restore
  private String label;

  public TaskInfo() {
  }

  /**
   * Backup form: fills the time stamp pair, output, tables and their created times, while label
   * and input stay null.
   */
  public TaskInfo(TaskMode mode, TaskType type, TimeStampPair tsPair, String output,
      List<String> tableNames, Map<String, Long> tableAndCreatedTime) {
    this.mode = mode;
    this.type = type;
    this.tsPair = tsPair;
    this.output = output;
    this.tableNames = tableNames;
    this.tableAndCreatedTime = tableAndCreatedTime;
  }

  /**
   * Fills label, input and output only; tableNames, tsPair and tableAndCreatedTime stay null.
   */
  public TaskInfo(TaskMode mode, TaskType type, String label, String input, String output) {
    this.mode = mode;
    this.type = type;
    this.label = label;
    this.input = input;
    this.output = output;
  }

  /**
   * Same as the label form, but also keeps the table list.
   */
  public TaskInfo(TaskMode mode, TaskType type, String label, String input, String output,
      List<String> tableNames) {
    this.mode = mode;
    this.type = type;
    this.label = label;
    this.input = input;
    this.output = output;
    this.tableNames = tableNames;
  }

  public TaskMode getMode() {
    return mode;
  }

  public TaskType getType() {
    return type;
  }

  public List<String> getTableNames() {
    return tableNames;
  }

  public TimeStampPair getTsPair() {
    return tsPair;
  }

  public String getOutput() {
    return output;
  }

  public String getInput() {
    return input;
  }

  public String getLabel() {
    return label;
  }

  public Map<String, Long> getTableAndCreatedTime() {
    return tableAndCreatedTime;
  }

  /**
   * The only field that can be replaced after construction.
   */
  public void setTableAndCreatedTime(Map<String, Long> tableAndCreatedTime) {
    this.tableAndCreatedTime = tableAndCreatedTime;
  }
}
