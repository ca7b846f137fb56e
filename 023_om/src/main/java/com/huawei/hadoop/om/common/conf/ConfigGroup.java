/*
 * Carries one named configuration group: its stack, format, type and version, plus a map from each
 * config name to a field map such as "value" and "extend". It serializes itself as a Hadoop
 * Writable. write and readFields must keep the same field order, and only the value and extend
 * fields of each entry survive a round trip.
 */
package com.huawei.hadoop.om.common.conf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class ConfigGroup implements Writable {
  public static final String FIELD_EXTEND = "extend";
  public static final String FIELD_VALUE = "value";
  public static final String FIELD_LIVE = "live";

  private String stack;
  private String name;
  private String type;
  private String format;
  private boolean allowExpansion;
  private long version;
  /**
   * The outer key is the config name, and the inner map links field names like FIELD_VALUE to
   * their text; the map starts empty, so callers can add to it without a null check.
   */
  private Map<String, Map<String, String>> config = new HashMap<String, Map<String, String>>(100);

  public ConfigGroup() {

  }

  public ConfigGroup(String stack, String name, String format, String type, boolean allowExpansion, long version) {
    this.stack = stack;
    this.name = name;
    this.version = version;
    this.type = type;
    this.format = format;
    this.allowExpansion = allowExpansion;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public String getStack() {
    return stack;
  }

  public String getName() {
    return name;
  }

  public long getVersion() {
    return version;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public Map<String, Map<String, String>> getConfig() {
    return config;
  }

  public void setConfig(Map<String, Map<String, String>> config) {
    // A null argument is ignored, so getConfig keeps returning a non-null map.
    if (config != null) {
      this.config = config;
    }
  }

  public void addConfig(String configName, Map<String, String> value) {
    config.put(configName, value);
  }

  /**
   * Joins stack and name with a slash, e.g. stack s1 and name n1 give "s1/n1".
   */
  public String getId() {
    return stack + "/" + name;
  }

  @Override
  public void write(DataOutput dataoutput) throws IOException {
    WritableUtils.writeString(dataoutput, stack);
    WritableUtils.writeString(dataoutput, name);
    WritableUtils.writeString(dataoutput, format);
    WritableUtils.writeString(dataoutput, type);
    // allowExpansion is not written, so readFields leaves that field untouched on the receiving
    // object.
    dataoutput.writeLong(version);

    // The entry count goes first, so readFields knows how many key, value and extend triples
    // follow.
    dataoutput.writeInt(config.size());
    for (Map.Entry<String, Map<String, String>> entry : config.entrySet()) {
      WritableUtils.writeString(dataoutput, entry.getKey());
      WritableUtils.writeString(dataoutput, entry.getValue().get(FIELD_VALUE));
      WritableUtils.writeString(dataoutput, entry.getValue().get(FIELD_EXTEND));
    }

  }

  @Override
  public void readFields(DataInput datainput) throws IOException {
    this.stack = WritableUtils.readString(datainput);
    this.name = WritableUtils.readString(datainput);
    this.format = WritableUtils.readString(datainput);
    this.type = WritableUtils.readString(datainput);
    this.version = datainput.readLong();

    int size = datainput.readInt();
    // The existing map is replaced, not merged, so entries from before the read are dropped; each
    // rebuilt inner map holds only the value and extend fields.
    this.config = new HashMap<String, Map<String, String>>(size);
    String key;
    Map<String, String> tmpMap;
    for (int i = 0; i < size; i++) {
      key = WritableUtils.readString(datainput);
      tmpMap = new HashMap<String, String>();
      tmpMap.put(FIELD_VALUE, WritableUtils.readString(datainput));
      tmpMap.put(FIELD_EXTEND, WritableUtils.readString(datainput));
      config.put(key, tmpMap);
    }

  }

  public boolean isAllowExpansion() {
    return allowExpansion;
  }

  public void setAllowExpansion(boolean allowExpansion) {
    this.allowExpansion = allowExpansion;
  }
}
