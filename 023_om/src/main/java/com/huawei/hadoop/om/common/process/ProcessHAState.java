package com.huawei.hadoop.om.common.process;

/**
 * HA state of a process (like model.EntityHAState).
 */
public enum ProcessHAState {
    ACTIVE, STANDBY, UNKNOWN, NONE
}
