/*
 * Holds environment variable name/value pairs and serializes them as a Hadoop Writable: an int
 * count followed by each key and value string. write and readFields must keep the same field order
 * for a round trip to work.
 */
package com.huawei.hadoop.om.common.conf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/**
 * Class that can store environment related configuration on the bigdata node.
 */
public class EnvGroup implements Writable
{

  /**
   * Public and mutable; getEnvVars returns this same map, not a copy.
   */
  public Map<String, String> envVars = new HashMap<String, String>();

  public EnvGroup()
  {
    // Default constructor for Writable interface.
  }

  public void addEnv(String name, String value)
  {
    // Adding an existing name overwrites its value.
    envVars.put(name, value);
  }

  public Map<String, String> getEnvVars()
  {
    return envVars;
  }

  @Override
  public void readFields(DataInput in) throws IOException
  {
    int size = in.readInt();
    // readFields replaces the map instead of clearing it, so references taken earlier keep the old
    // contents.
    envVars = new HashMap<String, String>(size);
    for (int i = 0; i < size; i++) {
      String key = WritableUtils.readString(in);
      String value = WritableUtils.readString(in);
      envVars.put(key, value);
    }
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    out.writeInt(envVars.size());
    for (Map.Entry<String, String> entry : envVars.entrySet()) {
      WritableUtils.writeString(out, entry.getKey());
      WritableUtils.writeString(out, entry.getValue());
    }
  }
}
