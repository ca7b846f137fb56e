/*
 * Carries one unit of work to run and moves it between processes as a Hadoop Writable. The work is
 * described by an id, an ActionType, a script with its arguments, cluster, service and role ids,
 * config groups, typed arguments and metadata. Instances are made through the nested Builder, or
 * empty by the no-arg constructor and then filled by readFields. write and readFields must keep
 * the same field order. Map values, and metadata keys, are sent with their class name first and
 * are rebuilt on read by getObject. Equality and hashing use only the id.
 */
package com.huawei.hadoop.om.common.actions;

import com.huawei.hadoop.om.common.conf.ConfigGroup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.util.ReflectionUtils;

public class Action implements Writable {
  private int id;
  
  private ActionType type;
  
  private String script;
  
  private int clusterId;
  
  private int serviceId;
  
  private String roleName;
  
  /**
   * Not set by the Builder; stays 0 unless setTimeout is called, and is carried by write and
   * readFields.
   */
  private int timeout = 0;
  
  private ArrayWritable configGroupsList = new ArrayWritable(
    ConfigGroup.class, new ConfigGroup[0]);
  
  private String[] scriptArgs = new String[0];
  
  /**
   * Defaults to true; when false, toString leaves out scriptArgs.
   */
  private boolean shouldLogArgs = true;
  
  private Map<String, Writable> actionArgs = new HashMap<String, Writable>();
  
  /**
   * Keys and values must both be Writable, since write serializes each one after its class name.
   */
  private Map<Writable, Writable> metaData = new MapWritable();
  
  public Action() {}
  
  /**
   * Fields left null in the builder keep the defaults above (empty config group array, empty args
   * array and maps), so write never meets a null there. Arrays and maps given to the builder are
   * held by reference, not copied.
   */
  public Action(Builder builder)
  {
    this.id = builder.id;
    this.type = builder.type;
    this.script = builder.script;
    this.clusterId = builder.clusterId;
    this.serviceId = builder.serviceId;
    this.roleName = builder.roleName;
    if (null != builder.configGroupsList) {
      this.configGroupsList = builder.configGroupsList;
    }
    if (null != builder.scriptArgs) {
      this.scriptArgs = builder.scriptArgs;
    }
    if (null != builder.actionArgs) {
      this.actionArgs = builder.actionArgs;
    }
    if (null != builder.metaData) {
      this.metaData = builder.metaData;
    }
  }
  
  
  public static class Builder
  {
    private int id;
    private ActionType type;
    private String script;
    private int clusterId;
    private int serviceId;
    private String roleName;
    private ArrayWritable configGroupsList;
    private String[] scriptArgs;
    private Map<String, Writable> actionArgs;
    private Map<Writable, Writable> metaData;
    
    public Builder(int id, ActionType type, int clusterId, int serviceId,
        String roleName) {
      this.id = id;
      this.type = type;
      this.clusterId = clusterId;
      this.serviceId = serviceId;
      this.roleName = roleName;
    }

    /**
     * Leaves clusterId and serviceId at 0 and roleName null.
     */
    public Builder(int id, ActionType type) {
      this.id = id;
      this.type = type;
    }

    public Builder scriptArgs(String[] scriptArgs) {
      this.scriptArgs = scriptArgs;
      return this;
    }

    public Builder actionArgs(Map<String, Writable> actionArgs) {
      this.actionArgs = actionArgs;
      return this;
    }

    public Builder script(String script) {
      this.script = script;
      return this;
    }

    public Builder metaData(Map<Writable, Writable> metaData) {
      this.metaData = metaData;
      return this;
    }

    public Action build() {
      return new Action(this);
    }

    /**
     * Wraps the array with ConfigGroup as its value class, matching the default list that
     * readFields fills on the receiving side.
     */
    public Builder configGroupsList(ConfigGroup[] configGroupsArr) {
      ArrayWritable configGroupsList = new ArrayWritable(ConfigGroup.class);
      configGroupsList.set(configGroupsArr);
      this.configGroupsList = configGroupsList;

      return this;
    }
  }
  
  

  public int getId() {
    return this.id;
  }

  public ActionType getType() {
    return this.type;
  }

  public String getScript() {
    return this.script;
  }

  public int getClusterId() {
    return this.clusterId;
  }

  public int getServiceId() {
    return this.serviceId;
  }

  public String getRoleName() {
    return this.roleName;
  }

  public ArrayWritable getConfigGroupsList() {
    return this.configGroupsList;
  }

  public String[] getScriptArgs() {
    return this.scriptArgs;
  }

  public boolean isShouldLogArgs() {
    return this.shouldLogArgs;
  }

  public void setShouldLogArgs(boolean allowPrintArgs) {
    this.shouldLogArgs = allowPrintArgs;
  }

  public int getTimeout() {
    return this.timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public Map<String, Writable> getActionArgs() {
    return this.actionArgs;
  }

  public Map<Writable, Writable> getMetaData() {
    return this.metaData;
  }

  
  @Override
  public String toString()
  {
    // Only the key set of actionArgs is printed, never its values.
    String actionArgsStr = (actionArgs != null && actionArgs.keySet() != null)
        ? actionArgs.keySet().toString() : "";
    StringBuffer sb = new StringBuffer("Action [id=");
    sb.append(id).append(", type=").append(type).append(", script=")
        .append(script).append(", timeout=").append(timeout)
        .append(", clusterId=").append(clusterId).append(", serviceId=")
        .append(serviceId).append(", roleName=").append(roleName)
        .append(", configGroupsList=").append(configGroupsList);
    if (shouldLogArgs) {
      sb.append(", scriptArgs=").append(Arrays.toString(scriptArgs));
    }
    sb.append(", actionArgs keys=").append(actionArgsStr).
        append(", metaData=").append(metaData).append("]");
    return sb.toString();
  }
  
  
  /**
   * Hashes the id alone, consistent with equals; for id 5 the result is 31 * 1 + 5 = 36.
   */
  @Override
  public int hashCode() {
    int prime = 31;
    int result = 1;
    result = prime * result + this.id;
    return result;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Action other = (Action)obj;
    if (this.id != other.id)
      return false;
    return true;
  }

  /**
   * Field order here is the wire format and must match readFields exactly. Each actionArgs entry
   * is written as key, value class name, then value bytes; for one entry "k" mapped to an
   * IntWritable of 7, that is the int 1, the string "k", the string
   * "org.apache.hadoop.io.IntWritable", then the int 7. Metadata entries also write the key's
   * class name before the key bytes.
   */
  public void write(DataOutput out) throws IOException {
    out.writeInt(this.id);
    WritableUtils.writeEnum(out, this.type);
    WritableUtils.writeString(out, this.script);
    out.writeInt(this.clusterId);
    out.writeInt(this.serviceId);
    WritableUtils.writeString(out, this.roleName);
    this.configGroupsList.write(out);
    WritableUtils.writeStringArray(out, this.scriptArgs);
    out.writeBoolean(this.shouldLogArgs);
    out.writeInt(this.timeout);

    //write actionArgs:
    out.writeInt(this.actionArgs.size());
    for (Map.Entry<String, Writable> entry : this.actionArgs.entrySet()) {
      WritableUtils.writeString(out, entry.getKey());
      WritableUtils.writeString(out, ((Writable)entry.getValue()).getClass().getName());
      ((Writable)entry.getValue()).write(out);
    }

    //Write metaData:
    out.writeInt(this.metaData.size());
    for (Map.Entry<Writable, Writable> entry : this.metaData.entrySet()) {
      WritableUtils.writeString(out, entry.getKey().getClass().getName());
      ((Writable)entry.getKey()).write(out);
      WritableUtils.writeString(out, entry.getValue().getClass().getName());
      ((Writable)entry.getValue()).write(out);
    }
  }


  /**
   * Reads fields in the order write wrote them. configGroupsList is filled in place, so its
   * ConfigGroup value class comes from this instance, while actionArgs and metaData are replaced
   * with new HashMaps sized to the counts read.
   */
  public void readFields(DataInput in) throws IOException {
    this.id = in.readInt();
    this.type = (ActionType)WritableUtils.readEnum(in, ActionType.class);
    this.script = WritableUtils.readString(in);
    this.clusterId = in.readInt();
    this.serviceId = in.readInt();
    this.roleName = WritableUtils.readString(in);
    this.configGroupsList.readFields(in);
    this.scriptArgs = WritableUtils.readStringArray(in);
    this.shouldLogArgs = in.readBoolean();
    this.timeout = in.readInt();

    //read actionArgs:
    int mapSize = in.readInt();
    this.actionArgs = new HashMap<String, Writable>(mapSize);
    for (int i = 0; i < mapSize; i++) {
      String key = WritableUtils.readString(in);
      String className = WritableUtils.readString(in);
      // The class name read just before picks which Writable to create, and its readFields then
      // consumes exactly that value's bytes, so a wrong class shifts every later field.
      Writable value = getObject(className);
      value.readFields(in);
      this.actionArgs.put(key, value);
    }


    //read metaData:
    mapSize = in.readInt();
    this.metaData = new HashMap<Writable, Writable>(mapSize);
    for (int i = 0; i < mapSize; i++) {
      String className = WritableUtils.readString(in);
      Writable key = getObject(className);
      key.readFields(in);
      className = WritableUtils.readString(in);
      Writable value = getObject(className);
      value.readFields(in);
      this.metaData.put(key, value);
    }

  }


  /**
   * Loads the named class without running its static initializers and rejects any class that is
   * not a Writable with IllegalArgumentException. It creates the instance through ReflectionUtils
   * with no Configuration, so each class sent needs a no-argument constructor. A missing class
   * surfaces as a RuntimeException wrapping ClassNotFoundException.
   */
  private Writable getObject(String className) {
    try {
      Class<?> clazz = Class.forName(className, false, Action.class.getClassLoader());
      if (!Writable.class.isAssignableFrom(clazz)) {
        throw new IllegalArgumentException(className + " is not a Writable");
      }
      return ReflectionUtils.newInstance(clazz.asSubclass(Writable.class), null);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }
}
