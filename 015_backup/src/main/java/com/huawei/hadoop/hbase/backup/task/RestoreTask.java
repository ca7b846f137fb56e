/*
 * Describes one restore MapReduce job: target table, mode, type, restore label, input and output
 * paths, job progress and table creation time. getTaskNodeBytesValue and initTaskInstance write
 * and read the fields in one fixed order, so they must change together. The layout differs from a
 * backup task's: there is no time pair, input and label are stored, and the creation time comes
 * last, after the id. The node name comes from the table name and the start time parsed from the
 * label through Record, and getTimeStampPair always returns null, so callers cannot rely on time
 * data for restore tasks.
 */
package com.huawei.hadoop.hbase.backup.task;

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
 * Restore task means one MapReduce job which restores backed up data.
 *
 */
public class RestoreTask implements Task {
  private static final Log LOG = LogFactory.getLog(RestoreTask.class.getName());
  private static char separator = '_';
  private String tableName;
  private TaskMode mode;
  private TaskType type;
  private String output;
  private String input;
  /**
   * Expected in the label form Record checks; its middle part feeds getTaskNodeName.
   */
  private String label;
  private MRTask mrTask;
  private String id;
  private long tableCreationTime;

  /**
   * The parameter order puts the label before output and input, unlike the order they are
   * serialized in.
   */
  public RestoreTask(String tableName, TaskMode mode, TaskType type, String label, String output,
      String input, MRTask mrTask, long tableCreationTime){
    this.tableName = tableName;
    this.mode = mode;
    this.type = type;
    this.output = output;
    this.input = input;
    this.label = label;
    this.mrTask = mrTask;
    this.id = "HBASE_DEFAULT_JOB_ID";
    this.tableCreationTime = tableCreationTime;
  }

  @Override
  public byte[] getTaskNodeBytesValue() {
    // Byte layout, in order: type, table name, mode, output, input, label, map progress, reduce
    // progress, a state-present flag, the state if present, the id, then the creation time.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    try {
      dos.writeUTF(type.toString());
      dos.writeUTF(tableName);
      dos.writeUTF(mode.toString());
      dos.writeUTF(output);
      dos.writeUTF(input);
      dos.writeUTF(label);
      dos.writeFloat(mrTask.getMapProcess());
      dos.writeFloat(mrTask.getReduceProcess());
      // The flag lets a null state survive the round trip; the reader checks it before reading a
      // state string.
      if (null == mrTask.getState()) {
        dos.writeBoolean(false);
      } else {
        dos.writeBoolean(true);
        dos.writeUTF(mrTask.getState().toString());
      }
      dos.writeUTF(id);
      // Written after the id, and the reader reads it in the same position.
      dos.writeLong(this.tableCreationTime);
    }
    catch (IOException e) {
      // After the error is logged, the bytes written so far are still returned.
      LOG.error("RestoreTask - IOException in getTaskNodeBytesValue");
    }
    return bos.toByteArray();
  }

  /**
   * Returns null for null input or a read failure. Enum names are upper-cased with the English
   * locale before valueOf, and a name matching no constant makes valueOf throw
   * IllegalArgumentException, which this method does not catch.
   */
  public static RestoreTask initTaskInstance(byte[] initParam)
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
      String output = dis.readUTF();
      String input = dis.readUTF();
      String label = dis.readUTF();
      float mapProcess = dis.readFloat();
      float reduceProcess = dis.readFloat();
      JobStatus.State state;
      if (dis.readBoolean()) {
        state = JobStatus.State.valueOf(dis.readUTF().toUpperCase(Locale.ENGLISH));
      } else {
        state = null;
      }
      MRTask mrtask = new MRTask(mapProcess, reduceProcess, state);
      String ID = dis.readUTF();
      long tableCreationTime = dis.readLong();
      // Values are read as output, input, label but passed by name in the constructor's order:
      // label, output, input.
      RestoreTask rt = new RestoreTask(tableName, model, type, label, output, input, mrtask, tableCreationTime);
      rt.setId(ID);

      return rt;
    } catch (IOException e) {
      LOG.error("IOException - Instantiation of restore MapReduce task from byte code failed.");
      return null;
    }
  }

  @Override
  public String getTaskNodeName() {
    // Stays empty when the label does not match the expected form, so the name then falls back to
    // the bare table name after an error is logged.
    String startTime = "";
    try {
      // For table t1 and label "full_11111111111111_22222222222222" the name is
      // "t111111111111111", with no separator.
      startTime = Record.getStartTimeFromRecord(this.label);
    } catch (IOException e) {
      LOG.error("Getting Task Node Name failed. RestoreLabel=" + this.label + ", TableName=" + this.tableName);
    }
    return tableName + startTime;
  }

  @Override
  public String getMRTaskName() {
    // There is no separator between type and output, e.g. "t1_<mode>_<type>/o".
    return tableName + separator + mode + separator + type + output;
  }

  @Override
  public MRTask getMRTask() {
    return mrTask;
  }

  @Override
  public TimeStampPair getTimeStampPair() {
    return null;
  }

  @Override
  public long getTableCreatedTime() {
    return tableCreationTime;
  }

  @Override
  public TaskType getTaskType() {
    return type;
  }

  @Override
  public String getInput() {
    return input;
  }

  @Override
  public String getTableName() {
    return tableName;
  }

  @Override
  public TaskMode getMode() {
    return mode;
  }

  @Override
  public String getOutput() {
    return output;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(String ID) {
    this.id = ID;
  }
}
