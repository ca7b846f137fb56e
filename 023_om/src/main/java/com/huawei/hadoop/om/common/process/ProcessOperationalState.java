/*
 * Run states a Process reports through getOperationalState.
 */
package com.huawei.hadoop.om.common.process;

public enum ProcessOperationalState {
    STARTED, STOPPED,

    UNKNOWN
}
