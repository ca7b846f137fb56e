package com.huawei.hadoop.hbase.tools.bulkload;

/**
 * Column types of the import XML (attribute "type", any case).
 */
public enum ColumnTypeEnum {
    SHORT, INT, LONG, FLOAT, DOUBLE, BOOLEAN, STRING
}
