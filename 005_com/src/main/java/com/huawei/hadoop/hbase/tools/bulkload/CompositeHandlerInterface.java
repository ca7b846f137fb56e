package com.huawei.hadoop.hbase.tools.bulkload;

/**
 * Packs the values of the columns at the given (0-based) indexes into one cell value.
 */
public interface CompositeHandlerInterface {
    byte[] getCompositeColsBytes(String[] colValues, Integer[] index);
}
