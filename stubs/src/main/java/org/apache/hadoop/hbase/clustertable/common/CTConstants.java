package org.apache.hadoop.hbase.clustertable.common;

import org.apache.hadoop.hbase.TableName;

/**
 * Stand-in for the clustered-table product's constants (not on Maven Central): the meta table
 * holding one row per cluster table (row key = table name).
 */
public final class CTConstants {
    public static final TableName CTBASE_META_TABLE = TableName.valueOf("hbase:ctbase_meta");

    private CTConstants() {
    }
}
