/*
 * Describes one backup MapReduce job for a table and turns it into bytes and back, so it can be
 * stored as a node value and rebuilt later. getTaskNodeBytesValue writes the fields in a fixed
 * order with DataOutputStream, and initTaskInstance reads them back in exactly that order, so any
 * change to one must be made to the other. The node name is just the table name, while the
 * MapReduce job name joins several fields with '_'. The id is the only field changed after
 * construction, through setId.
 */
package com.huawei.hadoop.hbase.backup.task;

import com.huawei.hadoop.hbase.backup.EndTimeStampPair;
import com.huawei.hadoop.hbase.backup.TimeStampPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapreduce.JobStatus;

/**
 * Backup task means one MapReduce job which backup hfiles or logs.
 *
 */
public class BackupTask implements Task {
  private static final Log LOG = LogFactory.getLog(BackupTask.class.getName());
  private static char separator = '_';
  private String tableName;
  private TaskMode mode;
  private TaskType type;
  private long tableCreatedTime;
  private String output;
  private TimeStampPair tsPair;
  private MRTask mrTask;
  /**
   * Starts as the fixed default set in the constructor; initTaskInstance replaces it with the
   * stored id.
   */
  private String id;

  public BackupTask(String tableName, long tableCreatedTime, TaskMode mode, TaskType type, String output, TimeStampPair tsPair, MRTask mrTask){
    this.tableName = tableName;
    this.tableCreatedTime = tableCreatedTime;
    this.mode = mode;
    this.type = type;
    this.tsPair = tsPair;
    this.output = output;
    this.mrTask = mrTask;
    id = "HBASE_DEFAULT_JOB_ID";
  }

  @Override
  public byte[] getTaskNodeBytesValue() {
    // Byte layout, in order: type, table name, mode, creation time, start time, scan end time,
    // record end time, output, map progress, reduce progress, a flag saying whether a job state
    // follows, the state if present, then the id.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    try {
      dos.writeUTF(type.toString());
      dos.writeUTF(tableName);
      dos.writeUTF(mode.toString());
      dos.writeLong(tableCreatedTime);
      dos.writeLong(tsPair.getStartTimsStamp());
      dos.writeLong(tsPair.getEndTimeStampPair().getEndTimeStampForScan());
      dos.writeLong(tsPair.getEndTimeStampPair().getEndTimeStampForRecord());
      dos.writeUTF(output);
      dos.writeFloat(mrTask.getMapProcess());
      dos.writeFloat(mrTask.getReduceProcess());
      // The flag lets a null state, before any job status is known, survive the round trip;
      // initTaskInstance checks the same flag before reading a state string.
      if (null == mrTask.getState()) {
        dos.writeBoolean(false);
      } else {
        dos.writeBoolean(true);
        dos.writeUTF(mrTask.getState().toString());
      }
      dos.writeUTF(id);
    }
    catch (IOException e) {
      // After the error is logged, the method still returns whatever bytes were written before it.
      LOG.error("BackupTask - IOException in getTaskNodeBytesValue");
    }
    return bos.toByteArray();
  }

  /**
   * Returns null for null input or when reading fails. Enum names are upper-cased with the English
   * locale before valueOf, so their stored case does not matter; a name matching no constant makes
   * valueOf throw IllegalArgumentException, which this method does not catch.
   */
  public static BackupTask initTaskInstance(byte[] initParam)
  {
    if(null == initParam)
      return null;

    ByteArrayInputStream bis = new ByteArrayInputStream(initParam);
    DataInputStream dis = new DataInputStream(bis);

    String tableName = null;
    try {
      TaskType type = TaskType.valueOf(dis.readUTF().toUpperCase(Locale.ENGLISH));
      tableName = dis.readUTF();
      TaskMode model = TaskMode.valueOf(dis.readUTF().toUpperCase(Locale.ENGLISH));
      long tableCreatedTime = dis.readLong();
      long startTimeTS = dis.readLong();
      long scanEndTimeTS = dis.readLong();
      long recordEndTimeTS = dis.readLong();
      TimeStampPair tsPair = new TimeStampPair(startTimeTS,new EndTimeStampPair(scanEndTimeTS, recordEndTimeTS));
      String output = dis.readUTF();
      float mapProcess = dis.readFloat();
      float reduceProcess = dis.readFloat();
      JobStatus.State state;
      if (dis.readBoolean()) {
        state = JobStatus.State.valueOf(dis.readUTF().toUpperCase(Locale.ENGLISH));
      } else {
        state = null;
      }
      MRTask mrtask = new MRTask(mapProcess, reduceProcess, state);
      // The stored id is set after construction because the constructor always sets the default
      // id.
      String ID = dis.readUTF();

      BackupTask bt = new BackupTask(tableName, tableCreatedTime, model, type, output,tsPair, mrtask);
      bt.setId(ID);
      return bt;
    } catch (IOException e) {
      LOG.error("IOException - Instantiation of backup MapReduce task from byte code failed.");
      return null;
    }
  }

  @Override
  public String getTaskNodeName() {
    return tableName;
  }

  @Override
  public String getMRTaskName() {
    // The record end time is not part of the name. For example, table t1, start 100, scan end 200
    // and output /o give "t1_<mode>_<type>_100_200_/o".
    return tableName + separator + mode + separator + type + separator + tsPair.getStartTimsStamp() + separator
        + tsPair.getEndTimeStampPair().getEndTimeStampForScan() + separator + output;
  }

  @Override
  public MRTask getMRTask() {
    return mrTask;
  }

  @Override
  public TaskType getTaskType() {
    return type;
  }

  @Override
  public String getOutput() {
    return output;
  }

  @Override
  public TimeStampPair getTimeStampPair() {
    return tsPair;
  }

  @Override
  public long getTableCreatedTime() {
    return tableCreatedTime;
  }

  @Override
  public String getTableName() {
    return tableName;
  }

  @Override
  public String getInput() {
    // A backup task keeps no input path, so this is always the empty string.
    return "";
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public TaskMode getMode() {
    return mode;
  }

  @Override
  public void setId(String ID) {
    this.id = ID;
  }
}
