package com.huawei.hadoop.hbase.tools.bulkload;

/**
 * Builds the rowkey of one line from its column values.
 */
public interface RowkeyHandlerInterface {
    byte[] getRowkeyBytes(String[] colValues, RegulationDomain regulation) throws BadlinesException;
}
