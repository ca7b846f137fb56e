/*
 * Health levels a ProcessStatus can carry; UNKNOWN is its default.
 */
package com.huawei.hadoop.om.common.process;

public enum ProcessHealthState {
    GOOD, CONCERNING, BAD,

    UNKNOWN, NA
}
