/*
 * Kinds of missing item a tool can report.
 */
package com.huawei.hadoop.hbase.tools.common;

public enum ErrorType {
    PATH_NOT_FOUND,
    TABLEINFO_NOT_FOUND,
    REGIONINFO_NOT_FOUND;
}
