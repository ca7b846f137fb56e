package com.huawei.hadoop.om.model;

/**
 * Enumerates HA status in both-HA-status components, like hdfs, hbase
 */
public enum EntityHAState {
  ACTIVE, STANDBY, UNKNOW, NONE
}
