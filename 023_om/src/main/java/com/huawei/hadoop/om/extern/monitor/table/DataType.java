package com.huawei.hadoop.om.extern.monitor.table;

/**
 * Type of a report column.
 */
public enum DataType {
    STRING, LONG
}
