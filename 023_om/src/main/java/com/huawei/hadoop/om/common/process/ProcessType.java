package com.huawei.hadoop.om.common.process;

/**
 * Process kinds: only SERVICE and NON_SERVICE, with no unknown value.
 */
public enum ProcessType {
    SERVICE, NON_SERVICE
}
