/*
 * Describes one finished backup for the record list: its mode, type, output location and start and
 * end times, the times kept both as numbers and as text from BackupUtil.getCSTTime. recordNodeName
 * joins mode and the two time strings with '_'. The static getters take a restore label, check it
 * matches full or inc followed by two 14-digit parts, and return one '_'-separated part, throwing
 * IOException on any other shape.
 */
package com.huawei.hadoop.hbase.backup.task;

import com.huawei.hadoop.hbase.backup.BackupUtil;
import com.huawei.hadoop.hbase.backup.TimeStampPair;

import java.io.IOException;

/**
 * Backup record definition
 *
 */
public class Record {
  /**
   * Positions of mode, start time and end time in a label split on '_'.
   */
  private final static int MODE_INDXE = 0;
  private final static int START_TS_INDEX = 1;
  private final static int END_TS_INDEX = 2;
  private final static char separator = '_';
  private TaskMode mode;
  private TaskType type;
  private String output;
  private long startTimeTS;
  private long endTimeTS;
  private String startTimeCST;
  private String endTimeCST;

  public Record(TaskMode mode, TaskType type, String output, TimeStampPair tsPair){
    this.mode = mode;
    this.type = type;
    this.startTimeTS = tsPair.getStartTimsStamp();
    this.startTimeCST = BackupUtil.getCSTTime(this.startTimeTS);
    // The record end time is stored, not the scan end time, so a record spans from start to the
    // record end.
    this.endTimeTS = tsPair.getEndTimeStampPair().getEndTimeStampForRecord();
    this.endTimeCST = BackupUtil.getCSTTime(this.endTimeTS);
    // The stored output is the given path passed twice through BackupUtil.getParentPath.
    this.output = BackupUtil.getParentPath(BackupUtil.getParentPath(output));
  }

  public static String getModeFromRecord(String record) throws IOException {
    // For example "inc_11111111111111_22222222222222" passes, and part 0 is "inc"; a label with 13
    // digits or another mode word fails.
    if(!BackupUtil.checkStringFormat(record, "^(full|inc)_\\d{14}_\\d{14}$")){
      throw new IOException("The restore label " + record + " format is incorrent.");
    }

    return BackupUtil.getIndexString(record, separator, MODE_INDXE);
  }

  public static String getStartTimeFromRecord(String record) throws IOException {
    if(!BackupUtil.checkStringFormat(record, "^(full|inc)_\\d{14}_\\d{14}$")){
      throw new IOException("The restore label " + record + " format is incorrent.");
    }

    // For the example label above this returns "11111111111111".
    return BackupUtil.getIndexString(record, separator, START_TS_INDEX);
  }

  public static String getEndTimeFromRecord(String record) throws IOException {
    if(!BackupUtil.checkStringFormat(record, "^(full|inc)_\\d{14}_\\d{14}$")){
      throw new IOException("The restore label " + record + " format is incorrent.");
    }

    return BackupUtil.getIndexString(record, separator, END_TS_INDEX);
  }

  public String recordNodeName(){
    // Three parts joined by '_', in the same order as the positions the static getters read.
    return this.mode.toString() + separator + this.startTimeCST + separator + this.endTimeCST;
  }

  public TaskMode getMode(){
    return this.mode;
  }

  public TaskType getType(){
    return this.type;
  }

  public String getOutput(){
    return this.output;
  }

  /**
   * This is the record end time taken from the pair, not the scan end time.
   */
  public long getEndTimeTS(){
    return this.endTimeTS;
  }
}
