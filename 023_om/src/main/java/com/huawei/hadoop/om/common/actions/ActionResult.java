/*
 * Reports the outcome of one action as the action id, a success flag and named Writable results,
 * and moves it as a Hadoop Writable. write and readFields share one field order, with each result
 * value preceded by its class name and rebuilt through ReflectionUtil.getObject.
 */
package com.huawei.hadoop.om.common.actions;

import com.huawei.hadoop.om.common.ReflectionUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class ActionResult implements Writable {
  private int actionID;
  
  private Map<String, Writable> commandResult = new HashMap<String, Writable>();
  
  private boolean success;
  
  public ActionResult() {}
  
  /**
   * A null result map keeps the empty default, so write never calls size on null.
   */
  public ActionResult(int actionID, boolean success, Map<String, Writable> commandResult) {

    this.actionID = actionID;
    this.success = success;
    if (commandResult != null) {
      this.commandResult = commandResult;
    }
  }

  public int getActionID() {
    return this.actionID;
  }

  public Map<String, Writable> getCommandResult() {
    return this.commandResult;
  }

  public boolean isSuccess() {
    return this.success;
  }

  public String toString() {
    return "ActionResult [actionID=" + this.actionID + ", success=" +
      this.success + ", commandResult=" + this.commandResult + "]";
  }

  @Override
  public void write(DataOutput out)
    throws IOException {
    out.writeInt(this.actionID);
    
    //Write command result.
    out.writeInt(this.commandResult.size());
    for (Map.Entry<String, Writable> entry : this.commandResult.entrySet()) {
      WritableUtils.writeString(out, entry.getKey());
      WritableUtils.writeString(out, ((Writable)entry.getValue()).getClass().getName());
      ((Writable)entry.getValue()).write(out);
    }

    // success comes after the map on the wire, so readFields reads it only once every result entry
    // has been consumed.
    out.writeBoolean(this.success);
  }

  @Override
  public void readFields(DataInput in)
    throws IOException {
    this.actionID = in.readInt();
    
    //read commandResult
    int mapSize = in.readInt();
    // The previous map is discarded and replaced by one sized to the count read.
    this.commandResult = new HashMap<String, Writable>(mapSize);
    for (int i = 0; i < mapSize; i++) {
      String key = WritableUtils.readString(in);
      String className = WritableUtils.readString(in);
      Writable value = ReflectionUtil.getObject(className);
      value.readFields(in);
      this.commandResult.put(key, value);
    }

    this.success = in.readBoolean();
  }
}
