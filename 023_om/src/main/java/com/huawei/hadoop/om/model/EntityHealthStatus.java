/*
 * Pairs a health state with an integer alarm cause code and serializes both as a Hadoop Writable.
 * write emits the enum and then a variable-length int, and readFields reads them back in that same
 * order. The empty constructor lets a reader create an instance before calling readFields.
 */
package com.huawei.hadoop.om.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/**
 * Entity health status which contains health state and alarm cause code
 * 
 */
public class EntityHealthStatus implements Writable {
  private EntityHealthState state;
  private int alarmCauseCode;
  
  public EntityHealthStatus() {
    
  }
  
  public EntityHealthStatus(EntityHealthState state,
      int alarmCauseCode) {
    this.state = state;
    this.alarmCauseCode = alarmCauseCode;
  }

  public EntityHealthState getState() {
    return state;
  }

  public void setState(EntityHealthState state) {
    this.state = state;
  }

  public int getAlarmCauseCode() {
    return alarmCauseCode;
  }

  public void setAlarmCauseCode(int alarmCauseCode) {
    this.alarmCauseCode = alarmCauseCode;
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    state = WritableUtils.readEnum(in, EntityHealthState.class);
    alarmCauseCode = WritableUtils.readVInt(in); 
    
  }

  @Override
  public void write(DataOutput out) throws IOException {
    // writeEnum stores the constant's name as text, so state must be set before writing, and
    // renaming a constant stops older data from reading back.
    WritableUtils.writeEnum(out, state);
    WritableUtils.writeVInt(out, alarmCauseCode);
  }
  
}
