package com.huawei.hadoop.om.common.data;

/**
 * State of an operation.
 */
public enum State {
    RUNNING, COMPLETE, FAILED
}
